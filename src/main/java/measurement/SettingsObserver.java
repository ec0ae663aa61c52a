/*
 * ContentObserver whose only reaction to a change is to set the shared ObserverHolder.changed flag
 * to true.
 */
package measurement;

import android.database.ContentObserver;
import android.os.Handler;

final class SettingsObserver extends ContentObserver
{

    SettingsObserver(Handler handler)
    {
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        ObserverHolder.changed.set(true);
    }
}
