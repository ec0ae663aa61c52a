package measurement;

import android.content.ComponentName;
import android.content.Context;

/**
 * The app's side of the connection to the remote measurement service. Reaching the service (a
 * Google Play services process) is the host's part: restart and onServiceConnected.
 */
abstract class AppMeasurementImpl {
    private final Context context;
    private final MeasurementLogger logger = new MeasurementLogger();
    private MeasurementService service;

    AppMeasurementImpl(Context context) {
        this.context = context;
    }

    static void setService(AppMeasurementImpl client, MeasurementService service) {
        client.service = service;
    }

    Context getContext() {
        return this.context;
    }

    MeasurementLogger getLogger() {
        return this.logger;
    }

    boolean isConnected() {
        return this.service != null;
    }

    void bindRemoteService(MeasurementService service) {
        this.service = service;
    }

    abstract void restart();

    abstract void onServiceConnected(ComponentName name);
}
