package shizuku;

import my.id.amethyst.proxionline.ActivityUiTask;
import my.id.amethyst.proxionline.MainActivity;

/**
 * Worker-thread start step: reads the saved key and hands it to the key field (ActivityUiTask
 * mode 2).
 */
public final class StartupCheckTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public StartupCheckTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        String saved = activity.store.loadLicense();
        activity.runOnUiThread(new ActivityUiTask(activity, saved, 2));
    }
}
