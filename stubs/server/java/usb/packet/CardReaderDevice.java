package usb.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import util.ByteUtil;

/**
 * Stand-in for a device: a CCID smart-card reader (USB or Bluetooth SPP) with a MyKad in its slot.
 * It answers, over a pair of streams, the reader commands UsbSession sends (power on 0x62, power
 * off 0x63, slot status 0x65, escape 0x6B "5A A5 20" = reader version, XfrBlock 0x6F) and the
 * card's JPN applet APDUs the visitor form sends: SELECT, C8 32 (length), CC 00 (file, offset,
 * length), CC 06 (read). The test supplies the ATR and the card's files (1 = JPN-1-1, 2 = photo).
 */
public class CardReaderDevice implements Runnable {
    private static final byte[] JPN = {(byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50, 0x4E, 0, 0x10};
    private final InputStream in;
    private final OutputStream out;
    private final byte[] version = {1, 2};
    private byte[] atr;
    private Map<Integer, byte[]> files;
    private boolean powered, selected;
    private int file, offset;

    public CardReaderDevice(InputStream fromHost, OutputStream toHost) {
        this.in = fromHost;
        this.out = toHost;
    }

    public synchronized void insert(byte[] atr, Map<Integer, byte[]> files) {
        this.atr = atr;
        this.files = files;
    }

    public synchronized void remove() {
        this.atr = null;
        this.powered = false;
    }

    public Thread start() {
        Thread t = new Thread(this, "card reader");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        try {
            byte[] head = new byte[10];
            while (readFully(head, 10)) {
                byte[] data = new byte[ByteUtil.readInt(head, 1)];
                if (!readFully(data, data.length)) return;
                this.out.write(answer(head, data));
                this.out.flush();
            }
        } catch (IOException ignored) {
            // the host closed the link
        }
    }

    private boolean readFully(byte[] buf, int len) throws IOException {
        for (int off = 0; off < len; ) {
            int n = this.in.read(buf, off, len - off);
            if (n < 0) return false;
            off += n;
        }
        return true;
    }

    private synchronized byte[] answer(byte[] head, byte[] data) {
        switch (head[0]) {
            case 0x62:
                if (this.atr == null) return reply(0x80, head, 0x40 | slot(), 0xFE, new byte[0]);
                this.powered = true;
                this.selected = false;
                return reply(0x80, head, 0, 0, this.atr);
            case 0x63:
                this.powered = false;
                return reply(0x81, head, slot(), 0, new byte[0]);
            case 0x65:
                return reply(0x81, head, slot(), 0, new byte[0]);
            case 0x6B:
                if (!Arrays.equals(data, new byte[]{0x5A, (byte) 0xA5, 0x20})) {
                    return reply(0x83, head, 0x40 | slot(), 0, new byte[0]);
                }
                return reply(0x83, head, slot(), 0, withStatus(this.version, 0x9000));
            case 0x6F:
                if (!this.powered) return reply(0x80, head, 0x40 | slot(), 0xFE, new byte[0]);
                return reply(0x80, head, 0, 0, apdu(data));
            default:
                return reply(0x84, head, 0x40 | slot(), 0, new byte[0]);
        }
    }

    /** bmICCStatus: 0 card powered, 1 card present, 2 no card */
    private int slot() {
        return this.atr == null ? 2 : this.powered ? 0 : 1;
    }

    private byte[] apdu(byte[] c) {
        if (c.length < 5) return withStatus(new byte[0], 0x6700);
        if (c[0] == 0 && c[1] == (byte) 0xA4) {
            this.selected = Arrays.equals(Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)), JPN);
            return withStatus(new byte[0], this.selected ? 0x9000 : 0x6A82);
        }
        if (!this.selected) return withStatus(new byte[0], 0x6985);
        if (c[0] == (byte) 0xC8 && c[1] == 0x32) return withStatus(new byte[0], 0x9000);
        if (c[0] == (byte) 0xCC && c[1] == 0 && c.length >= 13) {
            this.file = le16(c, 5);
            this.offset = le16(c, 9);
            return withStatus(new byte[0], this.files.containsKey(this.file) ? 0x9000 : 0x6A82);
        }
        if (c[0] == (byte) 0xCC && c[1] == 6) {
            byte[] content = this.files.get(this.file);
            byte[] part = new byte[c[4] & 0xFF];
            if (content != null && this.offset < content.length) {
                System.arraycopy(content, this.offset, part, 0, Math.min(part.length, content.length - this.offset));
            }
            return withStatus(part, 0x9000);
        }
        return withStatus(new byte[0], 0x6D00);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static byte[] withStatus(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    private static byte[] reply(int type, byte[] head, int status, int error, byte[] data) {
        byte[] r = new byte[10 + data.length];
        r[0] = (byte) type;
        ByteUtil.writeInt(data.length, r, 1);
        r[6] = head[6];
        r[7] = (byte) status;
        r[8] = (byte) error;
        System.arraycopy(data, 0, r, 10, data.length);
        return r;
    }
}
