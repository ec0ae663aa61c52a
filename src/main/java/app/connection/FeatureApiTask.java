package app.connection;

import com.google.android.gms.common.api.internal.f1_2;
import com.google.android.gms.common.api.internal.o0_2;

import common.Feature;

/**
 * A task that also reports whether it is supported and which features it needs for a given
 * wrapper.
 */
public abstract class FeatureApiTask extends f1_2 {
    public FeatureApiTask(int i) {
        super(i);
    }

    public abstract boolean isSupported(o0_2 callbackWrapper);

    public abstract Feature[] getRequiredFeatures(o0_2 callbackWrapper);
}
