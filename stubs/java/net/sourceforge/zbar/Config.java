// Stand-in for ZBar's net.sourceforge.zbar.Config (the ZBar Android library is not served by any
// registry): the configuration keys ScanQRcodeFragment sets on its ImageScanner.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
