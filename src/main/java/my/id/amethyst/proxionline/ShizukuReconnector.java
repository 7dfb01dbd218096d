package my.id.amethyst.proxionline;

public final class ShizukuReconnector {
    public final ShizukuManager owner;

    public ShizukuReconnector(ShizukuManager owner) {
        this.owner = owner;
    }

    public final void retry() {
        if (!owner.released && owner.wantsConnection && owner.enabled) {
            owner.requestPermission();
        }
    }
}
