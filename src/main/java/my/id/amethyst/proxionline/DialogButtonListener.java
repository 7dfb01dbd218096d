/*
 * Reacts to the positive button of dialogs opened by ActionClickListener. Mode 0 logs out by
 * stopping GarenaRuntimeService, unbinding Shizuku and showing the login screen. Any other mode
 * opens the Shizuku listing in the Play Store app, falls back to the web page in any browser, and
 * finally shows an error message.
 */
package my.id.amethyst.proxionline;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogButtonListener implements DialogInterface.OnClickListener { public final int mode; public final MainActivity activity;
    public DialogButtonListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(DialogInterface dialog, int which) {
            switch (mode) {
            case 0:
                activity.stopService(new Intent(activity, GarenaRuntimeService.class)); activity.shizuku.unbindService(); activity.showLogin(); return;
            default:
                // setPackage pins the market URI to the Play Store app so another store cannot
                // answer it.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=moe.shizuku.privileged.api")).setPackage("com.android.vending")); }
                catch (ActivityNotFoundException ignored) {
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api"))); }
                        catch (ActivityNotFoundException stillMissing) { activity.postError("Open Google Play and search for Shizuku."); }
                }
        }
    }
}
