package link;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.ByteUtil;

/**
 * A CCID reader on a serial stream (Bluetooth SPP). The reader's slot-change notices come in the
 * same stream: they are passed to the handler and skipped.
 */
public class SerialLink implements Link {
    /** Handler message of a slot change; arg1 is 1 (card present) or 3 (card absent). */
    public static final int CARD_STATUS = 0xE001;
    private final InputStream in;
    private final OutputStream out;
    private Handler handler;

    public SerialLink(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void setHandler(String name, Handler handler) {
        this.handler = handler;
    }

    @Override
    public int write(byte[] buf, int len) {
        try {
            this.out.write(buf, 0, len);
            this.out.flush();
            return 0;
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    @Override
    public int read(byte[] out, int[] outLen) {
        try {
            while (true) {
                readFully(out, 0, 1);
                if (out[0] == 0x50) { // RDR_to_PC_NotifySlotChange: one byte of slot state
                    readFully(out, 1, 1);
                    notifySlot(this.handler, out[1]);
                    continue;
                }
                readFully(out, 1, 9);
                int dataLen = ByteUtil.readInt(out, 1);
                if (dataLen < 0 || 10 + dataLen > out.length) {
                    this.in.skip(dataLen);
                    return IO_ERROR;
                }
                readFully(out, 10, dataLen);
                // time extension: the reader still works, the answer follows
                if ((out[7] & 0xC0) == 0x80) continue;
                outLen[0] = 10 + dataLen;
                return 0;
            }
        } catch (IOException e) {
            return IO_ERROR;
        }
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = this.in.read(buf, off, len);
            if (n < 0) throw new IOException("reader closed the link");
            off += n;
            len -= n;
        }
    }

    static void notifySlot(Handler handler, byte state) {
        if (handler != null) {
            handler.obtainMessage(CARD_STATUS, (state & 0x01) != 0 ? 1 : 3, 0).sendToTarget();
        }
    }

    @Override
    public void close() {
        try {
            this.in.close();
            this.out.close();
        } catch (IOException ignored) {
        }
    }
}
