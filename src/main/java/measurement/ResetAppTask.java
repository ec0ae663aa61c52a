/*
 * Passes the owner's service and null to AppMeasurementImpl.setService, then restarts that same
 * service, in that order.
 */
package measurement;

final class ResetAppTask implements Runnable {
    private final ResetOwner owner;

    ResetAppTask(ResetOwner resetOwner) {
        this.owner = resetOwner;
    }

    @Override
    public final void run() {
        AppMeasurementImpl.setService(this.owner.service, null);
        this.owner.service.restart();
    }
}
