/*
 * Restyles an AlertDialog once it is shown, since its window and buttons are only set up by
 * show(). Every mode gives the window the same RoundedCardDrawable background and differs only in
 * the ARGB text colours of the positive and negative buttons. Mode 0 serves the logout prompt, 1
 * the Shizuku download prompt and the default the delete-files prompt.
 */
package my.id.amethyst.proxionline;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogStyler implements DialogInterface.OnShowListener { public final int mode; public final MainActivity activity; public final AlertDialog dialog;
    public DialogStyler(MainActivity activity, AlertDialog dialog, int mode) { this.mode = mode; this.activity = activity; this.dialog = dialog; }
    @Override public final void onShow(DialogInterface d) {
            switch (mode) {
            case 0:
                // getWindow can return null, so the background is only set when a window exists.
                if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new RoundedCardDrawable(activity, 0));
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffff8d9a);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xfff2edff);
                return;
            case 1:
                if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new RoundedCardDrawable(activity, 0));
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffad8aff);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xffa49cbe);
                return;
            default:
                if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new RoundedCardDrawable(activity, 0));
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffff8d9a);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xffad8aff);
        }
    }
}
