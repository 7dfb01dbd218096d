package my.id.amethyst.proxionline;

/**
 * Shows Shizuku's status text in the home screen's Shizuku card, on the UI thread.
 */
public final class ShizukuStatusCallback implements StatusConsumer {
    public final MainActivity activity;

    public ShizukuStatusCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String text) {
        if (!activity.destroyed) activity.runOnUiThread(() -> activity.showShizukuMessage(text));
    }
}
