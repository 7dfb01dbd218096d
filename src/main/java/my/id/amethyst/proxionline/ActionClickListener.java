/*
 * Handles clicks for several main-screen buttons, with the int mode choosing the action: mode 0
 * starts Shizuku, 1 asks to confirm logout, 2 pastes the clipboard into the key field, and any
 * other value submits the license. Each branch reads or writes fields on the shared MainActivity,
 * and View click callbacks arrive on the UI thread where those views live. Dialogs built here pass
 * their button and show events to DialogButtonListener and DialogStyler, using matching mode
 * numbers.
 */
package my.id.amethyst.proxionline;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener { public final int mode; public final MainActivity activity; public ActionClickListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View view) {
            switch (mode) {
            case 0:
                // Ignores the click while an operation runs or the activity is going away, so no
                // dialog or launch is tied to a dying window.
                if (activity.busy || activity.destroyed || activity.isFinishing()) return;
                // getApplicationInfo throws NameNotFoundException when the package is absent, so
                // the thrown exception, not a return value, is the "not installed" signal.
                try { activity.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0); }
                catch (PackageManager.NameNotFoundException ignored) {
                        OnlineLogger.report("warn", "shizuku_not_installed", "Shizuku is not installed.", null, null, null);
                        AlertDialog install = new AlertDialog.Builder(activity)
                                .setTitle("Shizuku required")
                                .setMessage("Download Shizuku from Google Play, start it, then return here and tap Connect Shizuku.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Download Shizuku", new DialogButtonListener(activity, 1))
                                .create();
                        // The styler is set before show() so onShow can recolour the dialog on its
                        // first display; mode 1 in both listeners pairs the Play download action
                        // with its colour scheme.
                        install.setOnShowListener(new DialogStyler(activity, install, 1)); install.show();
                        return;
                }
                // A live service means Shizuku is already connected, so nothing is launched again.
                if (activity.shizuku != null && activity.shizuku.isServiceAlive()) return;
                // getLaunchIntentForPackage returns null when the installed package has no
                // launcher activity, which is handled apart from a missing package.
                Intent shizukuIntent = activity.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                if (shizukuIntent == null) {
                        OnlineLogger.report("warn", "shizuku_launch_failed", "Shizuku launcher not found.", null, null, null);
                        activity.showShizukuMessage("Open Shizuku manually, start it, then return here.");
                } else {
                        try {
                                // reconnectPending is set before the launch so the return to this
                                // activity can be recognised. It is cleared again if the launch
                                // throws.
                                activity.reconnectPending = true; activity.showShizukuMessage("Start Shizuku, then return here to connect.");
                                activity.startActivity(shizukuIntent);
                        } catch (ActivityNotFoundException | SecurityException launchFailed) {
                                OnlineLogger.report("warn", "shizuku_launch_failed", "Could not open Shizuku.", launchFailed, null, null);
                                activity.reconnectPending = false; activity.showShizukuMessage("Could not open Shizuku. Open it manually, then return here.");
                        }
                }
                return;
            case 1:
                if (activity.busy) return;
                AlertDialog logout = new AlertDialog.Builder(activity).setTitle("Log out?").setMessage("Do you want to log out of Amethyst?")
                        .setNegativeButton("Cancel", null).setPositiveButton("Yes", new DialogButtonListener(activity, 0)).create();
                logout.setOnShowListener(new DialogStyler(activity, logout, 0)); logout.show();
                return;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is checked for presence and at least one item first, because
                // getItemAt(0) on an empty clip would throw.
                if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                        // coerceToText also turns a non-text item, such as a URI, into text; the
                        // result is trimmed so pasted spaces or newlines do not reach the key.
                        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
                        // Moves the cursor to the end of the pasted key.
                        if (text != null) { activity.keyField.setText(text.toString().trim()); activity.keyField.setSelection(activity.keyField.length()); }
                }
                return;
            default:
                activity.submitLicense();
        }
    }
}
