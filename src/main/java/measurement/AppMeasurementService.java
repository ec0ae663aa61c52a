package measurement;

/**
 * The measurement host as its settings tasks see it.
 */
interface AppMeasurementService {
    MeasurementSettings getSettings();

    MeasurementLogger getLogger();

    void setMeasurementEnabled(boolean enabled);

    ServiceResult getServiceResult();
}
