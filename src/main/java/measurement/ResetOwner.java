package measurement;

/**
 * The connection to the remote measurement service, and whether it is being made.
 */
final class ResetOwner {
    final AppMeasurementImpl service;
    private boolean connecting;

    ResetOwner(AppMeasurementImpl service) {
        this.service = service;
    }

    static void updateConnection(ResetOwner owner, boolean connecting) {
        owner.connecting = connecting;
    }
}
