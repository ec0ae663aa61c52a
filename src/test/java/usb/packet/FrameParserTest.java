package usb.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrameParserTest {

    @Test
    public void parsesAnAtrWithoutInterfaceBytes() {
        Frame frame = new Frame();
        byte[] atr = {0x3B, 0x02, 0x14, 0x50};

        assertEquals(0, FrameParser.parse(atr, atr.length, frame));
        assertEquals(0, frame.count);
        assertEquals(32, frame.defaultValue);
        assertEquals(2, frame.dataLength);
        assertArrayEquals(new byte[]{0x14, 0x50}, java.util.Arrays.copyOf(frame.dataBytes, 2));
        assertNull(frame.payload);
    }

    @Test
    public void parsesAnAtrWithInterfaceBytes() {
        Frame frame = new Frame();
        byte[] atr = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};

        assertEquals(0, FrameParser.parse(atr, atr.length, frame));
        assertEquals(0, frame.count);
        assertArrayEquals(new byte[]{0x01}, frame.payload);
    }

    @Test
    public void refusesAFrameShorterThanItsHeader() {
        assertEquals(-1, FrameParser.parse(new byte[]{0x3B}, 1, new Frame()));
    }
}
