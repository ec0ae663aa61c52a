package measurement;

/**
 * The service side that the event and user-property tasks run against.
 */
final class MeasurementHelper {
    final MeasurementWorker apiClient;

    MeasurementHelper(MeasurementWorker apiClient) {
        this.apiClient = apiClient;
    }
}
