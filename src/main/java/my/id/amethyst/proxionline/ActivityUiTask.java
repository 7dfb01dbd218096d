package my.id.amethyst.proxionline;

import org.json.JSONObject;

import ui.LoginErrorTask;

/**
 * Mode 0 shows status text, 1 logs in, 2 prefills the key field, and any other mode sets the info
 * text. All modes except 1 skip work once the activity is destroyed.
 */
public final class ActivityUiTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public ActivityUiTask(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!activity.destroyed) {
                    activity.pendingStatus = this.text;
                    activity.renderStatus();
                    return;
                }
                return;
            case 1:
                String key = this.text;
                MainActivity owner = this.activity;
                try {
                    JSONObject session;
                    synchronized (OnlineLogger.LOCK) {
                        // The logger keeps the key only if it matches a known key format,
                        // otherwise "". It is written under OnlineLogger.LOCK.
                        OnlineLogger.currentKey = key != null
                                && key.matches("(DFM|VLR|AB)(2H|4H|6H|1D|3D|7D|30D)[A-Z0-9]{8}") ? key : "";
                    }
                    OnlineLogger.appendDebug("login:start");
                    // Results return via runOnUiThread, so this mode runs off the UI thread. Both
                    // success and failure are reported to the logger.
                    session = owner.client.login(key);
                    owner.validateLogin(session);
                    OnlineLogger.appendDebug("login:ok");
                    OnlineLogger.report("info", "login_ok", "Login successful.", null, key, null);
                    boolean profileAvailable = owner.store.saveLicense(key);
                    owner.runOnUiThread(new LoginUiRunnable(owner, session, key, profileAvailable, 0));
                } catch (Exception ex) {
                    OnlineLogger.report("error", "login_failed", OnlineLogger.userMessage(ex), ex, key, null);
                    owner.runOnUiThread(new LoginErrorTask(owner, ex, 1));
                }
                return;
            case 2:
                String prefill = this.text;
                if (!activity.destroyed && activity.license == null) {
                    if (activity.keyField != null) {
                        // Fills the field only when no session is active, the field is empty, the
                        // user has not typed, and the prefill is non-empty. The cursor then moves
                        // to the end.
                        if (!activity.keyEdited && activity.keyField.length() == 0 && !prefill.isEmpty()) {
                            activity.keyField.setText(prefill);
                            activity.keyField.setSelection(activity.keyField.length());
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                if (!activity.destroyed) {
                    if (activity.statusText != null) {
                        activity.statusText.setText(this.text);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
