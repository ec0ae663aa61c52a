/*
 * Deferred removal of a user property. When run, it first checks that the API client is
 * initialized, then asks the client to clear the given attribute for the given app metadata.
 */
package measurement;

final class ClearPropertyTask implements Runnable {
    private final UserAttribute userAttribute;
    private final AppMetadata appMetadata;
    private final MeasurementHelper helper;

    ClearPropertyTask(MeasurementHelper measurementHelper, UserAttribute userAttribute, AppMetadata appMetadata) {
        this.helper = measurementHelper;
        this.userAttribute = userAttribute;
        this.appMetadata = appMetadata;
    }

    @Override
    public final void run() {
        this.helper.apiClient.checkInitialized();
        this.helper.apiClient.clearUserProperty(this.userAttribute, this.appMetadata);
    }
}
