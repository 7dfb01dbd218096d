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
        if (requestCode != 73 || owner.released) return;
        owner.permissionRequested = false;
        if (grantResult != 0) {
            owner.report("shizuku_denied", "Shizuku permission denied. Tap Connect Shizuku to ask again.", null);
        } else if (owner.wantsConnection && owner.enabled) {
            owner.connect();
        }
    }
}
