package my.id.amethyst.proxionline;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

/**
 * The delete prompt's positive button. On the worker thread it removes only the files the
 * receipt records, each only while its hash still matches, then the receipt and stored versions.
 */
public final class DeleteClickListener implements DialogInterface.OnClickListener, Runnable {
    public final MainActivity activity;
    public final CardViews row;

    public DeleteClickListener(MainActivity activity, CardViews row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (activity.busy || activity.updateRunning) return;
        activity.startOperation(row, "Deleting imported files\u2026");
        activity.executor.execute(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        try {
            Map<String, StorageHolder> locations = activity.shizuku.openStorage(row.game.id);
            RecoveryStore store = new RecoveryStore(activity, row.game.id);
            activity.recoverInstall(store, locations, row);
            SharedPreferences.Editor editor = activity.getPreferences(MainActivity.MODE_PRIVATE).edit();
            for (FileOp op : store.readReceipt().entries) {
                locations.get(op.entry.directory).service.removeInstalled(op.entry.fileName, op.entry.sha256);
                editor.remove("version-" + op.entry.bundle).remove("source-hash-" + op.entry.bundle);
            }
            store.receiptFile.delete();
            editor.commit();
            activity.runOnUiThread(new UpdateResultTask(activity, activity.license, activity.license, Collections.singletonMap(row, OperationType.IMPORT), null));
            activity.postCardUpdate(row, "Imported files deleted.", true);
        } catch (Exception error) {
            OnlineLogger.report("error", "delete_failed", OnlineLogger.userMessage(error), error, null, null);
            activity.postCardUpdate(row, MainActivity.errorMessage(error), false);
        }
    }
}
