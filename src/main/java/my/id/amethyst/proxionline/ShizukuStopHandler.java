package my.id.amethyst.proxionline;

/**
 * Binder-dead listener: Shizuku stopped, so the storage service is gone.
 */
public final class ShizukuStopHandler {
    public final ShizukuManager owner;

    public ShizukuStopHandler(ShizukuManager owner) {
        this.owner = owner;
    }

    public final void onBinderDead() {
        owner.service = null;
        owner.connected = false;
        owner.permissionRequested = false;
        if (owner.wantsConnection && !owner.released) {
            owner.report("shizuku_stopped", "Shizuku stopped. Start it, then return here to connect.", null);
        }
    }
}
