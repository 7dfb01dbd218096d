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
        ShizukuManager manager = owner;
        manager.service = null;
        manager.connected = false;
        manager.permissionRequested = false;
        if (manager.wantsConnection && !manager.released) {
            manager.report("shizuku_stopped", "Shizuku stopped. Start it, then return here to connect.", null);
        }
    }
}
