package measurement;

import android.os.Bundle;
import android.os.IInterface;

/**
 * The Play Store's install-referrer service, as InstallReferrerProxy calls it.
 */
public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle bundle);
}
