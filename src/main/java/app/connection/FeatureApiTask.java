/*
 * Base for zai tasks that must say, for a given zabq, whether they are supported and which
 * Features they require.
 */
package app.connection;

import com.google.android.gms.common.api.internal.zai;
import com.google.android.gms.common.api.internal.zabq;

import com.google.android.gms.common.Feature;

public abstract class FeatureApiTask extends zai {
    public FeatureApiTask(int i) {
        super(i);
    }

    public abstract boolean isSupported(zabq callbackWrapper);

    public abstract Feature[] getRequiredFeatures(zabq callbackWrapper);
}
