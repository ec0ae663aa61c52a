/*
 * Single-method contract that maps one Android Bitmap to a resulting Bitmap.
 */
package app.filter;

import android.graphics.Bitmap;

public interface BitmapTransform {
    Bitmap transform(Bitmap input);
}
