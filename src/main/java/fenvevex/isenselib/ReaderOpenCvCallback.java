package fenvevex.isenselib;

import android.content.Context;

import org.opencv.core.Mat;

final class ReaderOpenCvCallback {

    /**
     * Neither the reader nor the context is stored.
     */
    ReaderOpenCvCallback(final OCRCardReader reader, final Context context) {
    }

    /**
     * Told how loading OpenCV's native library went: 0 success (OpenCV 4.9 has no manager and
     * no loader callback classes; the caller loads the library and reports here).
     */
    public final void onManagerConnected(final int status) {
        // On any status other than success nothing below runs.
        if(status != 0) {
            return;
        }

        final Mat bgra = new Mat();
        final Mat grayscale = new Mat();
        final Mat eroded = new Mat();
        final Mat dilated = new Mat();
        final Mat photo = new Mat();
        final Mat grad = new Mat();
        final Mat grad_x = new Mat();
    }
}
