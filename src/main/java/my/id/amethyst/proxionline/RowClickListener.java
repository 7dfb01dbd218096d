/*
 * Handles clicks on a game card and on the key visibility toggle, with mode choosing the action.
 * In mode 0, the card's main button starts an import or repair on activity.executor unless the
 * card is in the LAUNCH state for a non-DFM product; in that case it runs a state check through
 * StateActionRunnable. Mode 1 asks before deleting imported files, and any other mode toggles
 * whether the license key is shown.
 */
package my.id.amethyst.proxionline;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.AtomicFile;
import android.view.View;

import java.security.SecureRandom;
import java.util.Locale;

public final class RowClickListener implements View.OnClickListener { public final int mode; public final MainActivity activity; public final Object item;
    public RowClickListener(MainActivity activity, Object item, int mode) { this.mode = mode; this.activity = activity; this.item = item; }
    @Override public final void onClick(View view) {
            switch (mode) {
            case 0:
                CardViews row = (CardViews) item;
                if (row.panelState != OperationType.LAUNCH || "DFM".equals(row.game.product)) {
                        if (activity.busy || activity.updateRunning || activity.license == null) {
                                return;
                        }
                        if (activity.shizuku == null || !activity.shizuku.isServiceAlive()) {
                                activity.showShizukuRequired();
                                return;
                        }
                        GameConfig importGame = row.game;
                        // Every state except UPDATE counts as a repair, so only UPDATE passes
                        // repair as false.
                        boolean repair = row.panelState != OperationType.UPDATE;
                        String auth = null;
                        if ("DFM".equals(importGame.product)) {
                                // For DFM, a new token is made for each import: 32 random bytes
                                // written as 64 lowercase hex digits, so bytes 0x0a and 0xff give
                                // "0aff". The value & 255 step maps each signed byte to 0..255 so
                                // that it always yields exactly two digits.
                                byte[] random = new byte[32];
                                new SecureRandom().nextBytes(random);
                                StringBuilder hex = new StringBuilder(64);
                                for (byte value : random) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
                                auth = hex.toString();
                        }
                        activity.startOperation(row, "Checking license and preparing import\u2026");
                        activity.executor.execute(new ImportRunnable(activity, importGame, repair, row, auth));
                        return;
                }
                if (activity.busy || activity.updateRunning || activity.license == null) return;
                if (activity.shizuku == null || !activity.shizuku.isServiceAlive()) {
                        // In the LAUNCH state without Shizuku the click is silently ignored,
                        // unlike the import path, which calls showShizukuRequired.
                        return;
                }
                activity.startOperation(row, "Checking online updates and imported files\u2026");
                activity.executor.execute(new StateActionRunnable(activity, row, 0));
                return;
            case 1:
                if (activity.busy || activity.shizuku == null || !activity.shizuku.isServiceAlive()) return;
                CardViews target = (CardViews) item;
                String game = target.game.id;
                AtomicFile receipt = new RecoveryStore(activity, game).receiptFile;
                // When no receipt file exists on disk, the click does nothing and no prompt
                // appears.
                if (!receipt.getBaseFile().exists()) return;
                AlertDialog prompt = new AlertDialog.Builder(activity).setTitle("Delete imported files?")
                        .setMessage(target.game.title + "\n\nOnly files recorded by this installer with matching hashes will be deleted. Other game files are preserved. Close the game completely first. This action cannot be undone.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete files", new DeleteClickListener(activity, target)).create();
                prompt.setOnShowListener(new DialogStyler(activity, prompt, 2)); prompt.show();
                return;
        default:
                activity.keyVisible = !activity.keyVisible;
                // The cursor is read before the transformation changes and then restored, clamped
                // to 0..length, because swapping the transformation method can move it.
                int cursor = activity.keyField.getSelectionEnd();
                activity.keyField.setTransformationMethod(!activity.keyVisible ? PasswordTransformationMethod.getInstance() : null);
                activity.keyField.setSelection(Math.max(0, Math.min(cursor, activity.keyField.length())));
                ((IconView) item).checked = activity.keyVisible; ((IconView) item).invalidate(); ((IconView) item).setContentDescription(activity.keyVisible ? "Hide license key" : "Show license key");
        }
    }
}
