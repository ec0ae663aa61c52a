package measurement;

import android.content.Context;

/**
 * Settings the service holds for each app package; getConfig is the context of this app.
 */
interface ServiceResult {
    <T> T get(String packageName, T defaultValue);

    Context getConfig();
}
