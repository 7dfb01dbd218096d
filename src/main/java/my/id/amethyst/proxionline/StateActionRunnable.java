package my.id.amethyst.proxionline;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Launch of an imported game (mode 0), on the worker thread: recovers an interrupted install,
 * checks the online manifest and the imported files, then launches the game or moves the card to
 * Import or Update.
 */
public final class StateActionRunnable implements Runnable {
    public final MainActivity activity;
    public final CardViews row;
    public final int mode;

    public StateActionRunnable(MainActivity activity, CardViews row, int mode) {
        this.activity = activity;
        this.row = row;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        GameConfig game = row.game;
        try {
            JSONObject license = ImportRunnable.freshSession(activity);
            Map<String, StorageHolder> locations = activity.shizuku.openStorage(game.id);
            RecoveryStore store = new RecoveryStore(activity, game.id);
            activity.recoverInstall(store, locations, row);
            OperationType state = activity.resolveUpdateState(row, activity.client.checkUpdate(license.getString("session"), game.id));
            if (state == OperationType.LAUNCH) {
                for (FileOp op : store.readReceipt().entries) {
                    IStorageService storage = locations.get(op.entry.directory).service;
                    if (!storage.exists(op.entry.fileName) || !op.entry.sha256.equals(storage.hash(op.entry.fileName))) state = OperationType.IMPORT;
                }
            }
            activity.runOnUiThread(new UpdateResultTask(activity, license, license, Collections.singletonMap(row, state), null));
            if (state == OperationType.LAUNCH) {
                ImportRunnable.launchGame(activity, game, null);
                activity.postCardUpdate(row, "Launching " + game.title + "\u2026", true);
            } else {
                activity.postCardUpdate(row, state == OperationType.UPDATE ? "An update is available. Tap Update to install it."
                        : "Imported files are missing or changed. Import them again.", false);
            }
        } catch (Exception error) {
            OnlineLogger.report("error", "launch_failed", OnlineLogger.userMessage(error), error, null, null);
            activity.postCardUpdate(row, MainActivity.errorMessage(error), false);
        }
    }
}
