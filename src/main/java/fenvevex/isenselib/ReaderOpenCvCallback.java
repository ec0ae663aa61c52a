package fenvevex.isenselib;

import android.content.Context;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.core.Mat;

final class ReaderOpenCvCallback extends BaseLoaderCallback {

    /**
     * Neither the reader nor the context is stored here; the context goes only to the base class.
     */
    ReaderOpenCvCallback(final OCRCardReader reader, final Context context) {
        super(context);
    }

    @Override
    public final void onManagerConnected(final int status) {
        // Any status other than SUCCESS gets the base class's default handling, and nothing below
        // runs.
        if(status != LoaderCallbackInterface.SUCCESS) {
            super.onManagerConnected(status);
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
