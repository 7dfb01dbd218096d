package my.id.amethyst.proxionline;

import java.util.Map;

import org.json.JSONObject;

/**
 * UI-thread end of a version poll, also used by the card operations to set card states: applies a
 * renewed session, sets each checked card's state and button, shows a failure, and frees the
 * controls.
 */
public final class UpdateResultTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject original, status;
    public final Map<CardViews, OperationType> results;
    public final String error;

    public UpdateResultTask(MainActivity activity, JSONObject original, JSONObject status, Map<CardViews, OperationType> results, String error) {
        this.activity = activity;
        this.original = original;
        this.status = status;
        this.results = results;
        this.error = error;
    }

    @Override
    public final void run() {
        if (activity.destroyed) return;
        // A renewed session replaces the one the poll started with, unless the user logged out.
        if (status != original && activity.license == original) activity.license = status;
        for (Map.Entry<CardViews, OperationType> result : results.entrySet()) {
            if (activity.cards.get(result.getKey().game.id) != result.getKey()) continue;
            result.getKey().panelState = result.getValue();
            MainActivity.updatePrimaryButton(result.getKey());
        }
        if (error != null) activity.postError(error);
        activity.updateRunning = false;
        activity.refreshControls();
    }
}
