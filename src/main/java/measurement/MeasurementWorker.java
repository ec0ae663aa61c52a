package measurement;

/**
 * Does the measurement service's work for the tasks that MeasurementHelper runs.
 */
interface MeasurementWorker {
    void checkInitialized();

    byte[] computeEventBytes(EventListener event, String origin);

    void processEvent(EventListener event, String origin);

    void handleEvent(EventListener event, AppMetadata app);

    void setUserProperty(UserAttribute attribute, AppMetadata app);

    void clearUserProperty(UserAttribute attribute, AppMetadata app);
}
