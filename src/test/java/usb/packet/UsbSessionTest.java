package usb.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbSessionTest {
    private static final byte[] ATR = {0x3B, 0x67, 0x00, 0x00, 0x29, 0x20, 0x00, 0x6F, 0x78, (byte) 0x90, 0x00};
    private CardReaderDevice device;
    private UsbSession session;

    @Before
    public void connect() throws Exception {
        PipedInputStream hostIn = new PipedInputStream(8192);
        PipedOutputStream deviceOut = new PipedOutputStream(hostIn);
        PipedInputStream deviceIn = new PipedInputStream(8192);
        PipedOutputStream hostOut = new PipedOutputStream(deviceIn);
        device = new CardReaderDevice(deviceIn, deviceOut);
        device.start();
        session = new UsbSession(hostIn, hostOut);
    }

    @After
    public void close() {
        session.close();
    }

    private static Map<Integer, byte[]> card(String name, String ic) {
        byte[] jpn11 = new byte[0x150];
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, jpn11, 0xE9, n.length);
        jpn11[0x11E] = 'L';
        byte[] i = ic.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(i, 0, jpn11, 0x11F, i.length);
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(1, jpn11);
        return files;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private byte[] transmit(String apdu) {
        byte[] cmd = hex(apdu);
        byte[] resp = new byte[1024];
        int[] respLen = new int[2];
        assertEquals(0, session.decode(cmd.length, cmd, respLen, resp));
        return Arrays.copyOf(resp, respLen[0]);
    }

    @Test
    public void powersACardOnAndReadsItsIcNumber() throws Exception {
        device.insert(ATR, card("ALI BIN ABU", "90010112"));

        assertEquals(1, session.getMode());
        assertEquals(0, session.readInfo());
        assertArrayEquals(ATR, session.response);
        byte[] version = new byte[512];
        int[] len = new int[1];
        assertEquals(0, session.readBytes(version, len));
        assertArrayEquals(new byte[]{1, 2}, Arrays.copyOf(version, len[0]));

        assertArrayEquals(hex("9000"), transmit("00A404000AA0000000744A504E0010"));
        transmit("C8320000050800000800");
        transmit("CC00000008010001001F010800");
        assertArrayEquals(("90010112").getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(transmit("CC06000008"), 8));
        assertEquals(0, session.getStatus());
    }

    @Test
    public void reportsAnEmptySlotAndACardPulledOut() throws Exception {
        assertEquals(3, session.getMode());
        assertEquals(0xFF01, session.readInfo());

        device.insert(ATR, card("A", "1"));
        assertEquals(0, session.readInfo());
        device.remove();
        byte[] select = hex("00A404000AA0000000744A504E0010");
        assertEquals(3, session.decode(select.length, select, new int[1], new byte[256]));
    }

    @Test
    public void reportsADataErrorForAnAtrCutShort() throws Exception {
        device.insert(Arrays.copyOf(ATR, 6), card("A", "1"));
        assertEquals(0xFF01, session.readInfo());
    }

    @Test
    public void reportsALostLink() throws Exception {
        device.insert(ATR, card("A", "1"));
        session.close();
        assertEquals(612, session.getMode());
    }
}
