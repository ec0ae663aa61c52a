package codec;

import usb.packet.Transport;
import util.ByteUtil;

/**
 * APDU exchange with a short-APDU-level CCID reader: the APDU goes out in one XfrBlock and the
 * DataBlock that answers it holds the card's response and status word.
 */
public class Decoder implements Codec {
    public static final int ERROR = 0xF005;
    private final Transport transport;

    public Decoder(Transport transport) {
        this.transport = transport;
    }

    @Override
    public int decode(byte[] apdu, int len, byte[] resp, int[] respLen) {
        byte[] message = new byte[4096];
        int[] messageLen = {0};
        this.transport.send(apdu, len, 0, 0);
        int rv = this.transport.exchange(apdu, len, message, messageLen);
        if (rv != 0) return rv;
        // a DataBlock (0x80) whose command status bits say it failed carries no answer
        if (messageLen[0] < 10 || message[0] != (byte) 0x80 || (message[7] & 0x40) != 0) return ERROR;
        int dataLen = ByteUtil.readInt(message, 1);
        if (dataLen > resp.length || 10 + dataLen > messageLen[0]) return ERROR;
        System.arraycopy(message, 10, resp, 0, dataLen);
        respLen[0] = dataLen;
        return 0;
    }
}
