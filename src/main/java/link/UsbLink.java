package link;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import util.ByteUtil;

/**
 * A CCID reader on USB: messages on the bulk endpoints of its smart-card interface; slot changes
 * on its interrupt endpoint go to the handler.
 */
public class UsbLink implements Link {
    private static final int TIMEOUT = 5000;
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbInterface cardInterface;
    private UsbEndpoint bulkIn, bulkOut, interruptIn;
    private UsbDeviceConnection connection;
    private volatile Handler handler;
    private Thread watcher;

    public UsbLink(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount() && this.cardInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) continue;
            this.cardInterface = intf;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    this.interruptIn = ep;
                } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) this.bulkIn = ep;
                    else this.bulkOut = ep;
                }
            }
        }
    }

    /**
     * Opens the device and claims its smart-card interface.
     * @return 0, or IO_ERROR
     */
    public int open() {
        if (this.connection != null) return 0;
        if (this.cardInterface == null || this.bulkIn == null || this.bulkOut == null) return IO_ERROR;
        UsbDeviceConnection c = this.manager.openDevice(this.device);
        if (c == null) return IO_ERROR;
        if (!c.claimInterface(this.cardInterface, true)) {
            c.close();
            return IO_ERROR;
        }
        this.connection = c;
        return 0;
    }

    @Override
    public int write(byte[] buf, int len) {
        if (open() != 0) return IO_ERROR;
        return this.connection.bulkTransfer(this.bulkOut, buf, len, TIMEOUT) == len ? 0 : IO_ERROR;
    }

    @Override
    public int read(byte[] out, int[] outLen) {
        if (open() != 0) return IO_ERROR;
        int got = 0;
        do {
            int n = this.connection.bulkTransfer(this.bulkIn, out, got, out.length - got, TIMEOUT);
            if (n <= 0) return IO_ERROR;
            got += n;
            // time extension: the reader still works, the answer follows
            if (got >= 10 && (out[7] & 0xC0) == 0x80) got = 0;
        } while (got < 10 || got < 10 + ByteUtil.readInt(out, 1));
        outLen[0] = got;
        return 0;
    }

    /** @return the largest packet of the bulk-in endpoint, 0 without one */
    public int getBufferSize() {
        return this.bulkIn == null ? 0 : this.bulkIn.getMaxPacketSize();
    }

    public String getSerial() {
        return open() == 0 ? this.connection.getSerial() : null;
    }

    public String getProduct() {
        return this.device.getProductName();
    }

    /** @return 1 while the device is open, 0 otherwise */
    public int getFlags() {
        return this.connection != null ? 1 : 0;
    }

    public synchronized void setHandler(String name, Handler handler) {
        this.handler = handler;
        if (this.watcher != null || this.interruptIn == null || open() != 0) return;
        final UsbDeviceConnection c = this.connection;
        this.watcher = new Thread(name) {
            @Override
            public void run() {
                byte[] notice = new byte[interruptIn.getMaxPacketSize()];
                while (!isInterrupted()) {
                    int n = c.bulkTransfer(interruptIn, notice, notice.length, TIMEOUT);
                    if (n >= 2 && notice[0] == 0x50) SerialLink.notifySlot(UsbLink.this.handler, notice[1]);
                }
            }
        };
        this.watcher.start();
    }

    @Override
    public synchronized void close() {
        if (this.watcher != null) {
            this.watcher.interrupt();
            this.watcher = null;
        }
        if (this.connection != null) {
            this.connection.releaseInterface(this.cardInterface);
            this.connection.close();
            this.connection = null;
        }
    }
}
