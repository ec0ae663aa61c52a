package measurement;

import android.os.Bundle;

/**
 * Owns the delegate that builds a bundle and delivers it.
 */
final class BundleOwner {
    interface Delegate {
        Bundle buildBundle();

        void deliverBundle(Bundle bundle);
    }

    final Delegate delegate;

    BundleOwner(Delegate delegate) {
        this.delegate = delegate;
    }
}
