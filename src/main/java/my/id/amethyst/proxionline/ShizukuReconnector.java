package my.id.amethyst.proxionline;

public final class ShizukuReconnector {
    public final ShizukuManager owner;

    public ShizukuReconnector(ShizukuManager owner) {
        this.owner = owner;
    }

    public final void retry() {
        ShizukuManager manager = owner;
        if (!manager.released && manager.wantsConnection && manager.enabled) {
            manager.requestPermission();
        }
    }
}
