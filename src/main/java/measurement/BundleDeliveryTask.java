/*
 * When run, builds a Bundle through the owner's delegate and hands it straight back to that same
 * delegate's deliverBundle.
 */
package measurement;

import android.os.Bundle;

final class BundleDeliveryTask implements Runnable {
    private final BundleOwner owner;

    BundleDeliveryTask(BundleOwner batchManager) {
        this.owner = batchManager;
    }

    @Override
    public final void run() {
        Bundle bundle = this.owner.delegate.buildBundle();
        this.owner.delegate.deliverBundle(bundle);
    }
}
