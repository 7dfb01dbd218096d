package my.id.amethyst.proxionline;

/**
 * Permission result listener: binds the storage service once Shizuku grants request 73.
 */
public final class ShizukuPermissionHandler {
    public final ShizukuManager owner;

    public ShizukuPermissionHandler(ShizukuManager owner) {
        this.owner = owner;
    }

    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        ShizukuManager manager = owner;
        if (requestCode != 73 || manager.released) return;
        manager.permissionRequested = false;
        if (grantResult != 0) {
            manager.report("shizuku_denied", "Shizuku permission denied. Tap Connect Shizuku to ask again.", null);
        } else if (manager.wantsConnection && manager.enabled) {
            manager.connect();
        }
    }
}
