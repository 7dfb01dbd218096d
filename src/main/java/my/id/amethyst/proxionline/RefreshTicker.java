package my.id.amethyst.proxionline;

/**
 * Once a second while the activity lives: keeps the validity countdown and badge current and
 * starts a version poll when one is due.
 */
public final class RefreshTicker implements Runnable {
    public final MainActivity activity;

    public RefreshTicker(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.destroyed) return;
        activity.updateExpiry();
        activity.refreshIfDue();
        activity.handler.postDelayed(this, 1000);
    }
}
