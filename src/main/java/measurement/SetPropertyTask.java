/*
 * Deferred write of a user property. When run, it confirms the API client is initialized before
 * asking it to set the given attribute for the given app metadata.
 */
package measurement;

final class SetPropertyTask implements Runnable {
    private final UserAttribute userAttribute;
    private final AppMetadata appMetadata;
    private final MeasurementHelper helper;

    SetPropertyTask(MeasurementHelper measurementHelper, UserAttribute userAttribute, AppMetadata appMetadata) {
        this.helper = measurementHelper;
        this.userAttribute = userAttribute;
        this.appMetadata = appMetadata;
    }

    @Override
    public final void run() {
        this.helper.apiClient.checkInitialized();
        this.helper.apiClient.setUserProperty(this.userAttribute, this.appMetadata);
    }
}
