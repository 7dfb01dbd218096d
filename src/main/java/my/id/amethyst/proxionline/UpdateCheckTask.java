package my.id.amethyst.proxionline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Refreshes the session if it is near expiry, then checks every installed entry. The outcome is
 * always posted to the UI thread.
 */
public final class UpdateCheckTask implements Runnable {
    public final List<CardViews> cards;
    public final String key;
    public final JSONObject session;
    public final MainActivity activity;

    public UpdateCheckTask(MainActivity activity, JSONObject session, String key, ArrayList<CardViews> list) {
        this.activity = activity;
        this.session = session;
        this.key = key;
        cards = list;
    }

    @Override
    public final void run() {
        JSONObject original = this.session;
        String licenseKey = this.key;
        MainActivity owner = this.activity;
        LinkedHashMap<CardViews, OperationType> results = new LinkedHashMap<>();
        // Stays the passed-in session when a fresh login fails.
        JSONObject status = original;
        String err;
        try {
            // Logs in again when the session has 60 seconds or less left by server time. A missing
            // session_until reads as 0 and forces a login.
            if (original.optLong("session_until") <= owner.client.currentServerTime() + 60L) {
                status = owner.client.login(licenseKey);
                owner.validateLogin(status);
            }
            // Only installed cards are checked, and LinkedHashMap keeps list order.
            for (CardViews entry : cards) {
                if (entry.installed) {
                    results.put(entry, owner.resolveUpdateState(entry,
                            owner.client.checkUpdate(status.getString("session"), entry.game.id)));
                }
            }
            err = null;
        } catch (Exception ex) {
            err = MainActivity.errorMessage(ex);
            OnlineLogger.report("warn", "update_check_failed", OnlineLogger.userMessage(ex), ex, licenseKey, null);
        }
        owner.runOnUiThread(new UpdateResultTask(owner, original, status, results, err));
    }
}
