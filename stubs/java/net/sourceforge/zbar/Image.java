// Stand-in for ZBar's net.sourceforge.zbar.Image (not served by any registry): one camera frame of
// the given size; "Y800" (and NV21, whose first width*height bytes are the same grey plane) data.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
