package fenvevex.isenselib;

import android.content.Context;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.core.Mat;

final class ActivityOpenCvCallback extends BaseLoaderCallback {

    /**
     * The activity is not stored; only the context goes to the base class.
     */
    ActivityOpenCvCallback(final CardScanActivity activity, final Context context) {
        super(context);
    }

    @Override
    public final void onManagerConnected(final int status) {
        // On any status other than SUCCESS the base class handles it, and the Mat allocations
        // below are skipped.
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
