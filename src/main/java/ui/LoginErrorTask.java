package ui;

import my.id.amethyst.proxionline.MainActivity;

/**
 * Shows a failed login's message on the login screen and releases busy.
 */
public final class LoginErrorTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final int mode;

    public LoginErrorTask(MainActivity activity, Exception error, int mode) {
        this.activity = activity;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (activity.destroyed) return;
        activity.setBusy(false);
        activity.postError(MainActivity.errorMessage(error));
    }
}
