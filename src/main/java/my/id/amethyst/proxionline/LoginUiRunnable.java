/*
 * Updates the main screen after background work, so it must run on the UI thread. Mode 0 finishes
 * a login, and any other mode ends a running game operation. For login, payload is the license
 * JSON, message the session key and flag whether the key could be stored for autofill; the content
 * area is then filled with a license card, a Shizuku card, one game card per licensed route and a
 * logout button, and a status check is started. For the other mode, payload is the finished card,
 * message its final text and flag whether it succeeded. Both modes return at once if the activity
 * is destroyed.
 */
package my.id.amethyst.proxionline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import installer.InstallerUtils;

public final class LoginUiRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload; public final String message; public final boolean flag;
    public LoginUiRunnable(MainActivity activity, Object payload, String message, boolean flag, int mode) { this.mode = mode; this.activity = activity; this.payload = payload; this.message = message; this.flag = flag; }
    @Override public final void run() {
            switch (mode) {
            case 0:
                if (activity.destroyed) {
                    return;
                }
                // License and token are stored before any view is built because the card fields
                // and refreshIfDue below read activity.license.
                activity.license = (JSONObject) payload;
                // OnlineLogger.session is static, so this session id is shared across the process;
                // optString yields an empty string when the field is absent.
                OnlineLogger.session = activity.license.optString("session");
                activity.sessionKey = message;
                activity.buildLayout(false);
                LinearLayout top = new LinearLayout(activity);
                top.setGravity(Gravity.CENTER_VERTICAL);
                top.addView(activity.createBrand(48));
                TextView title = activity.createText("AMETHYST", 24, 0xfff2edff, true);
                title.setLetterSpacing(0.045f);
                // A width of 0 with weight 1 gives the title all the room left beside the 48 dp
                // brand mark.
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                titleParams.leftMargin = InstallerUtils.dpToPx(activity, 13);
                top.addView(title, titleParams);
                activity.content.addView(top);
                activity.addSpacer(activity.content, 20);
                LinearLayout licenseSection = activity.createSection(activity.content, 18);
                LinearLayout productRow = new LinearLayout(activity); productRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView product = activity.createText("PROXI " + activity.license.optString("product"), 17, 0xfff2edff, true);
                product.setLetterSpacing(0.035f);
                productRow.addView(product, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // stateView, expiryView, shizukuStatusView, hintView and connectButton are stored
                // on the activity rather than kept local, so code outside this runnable can reach
                // them; expiryView starts with empty text here.
                activity.stateView = activity.createText("Active", 11, 0xff68e8aa, true);
                activity.stateView.setPadding(InstallerUtils.dpToPx(activity, 10), InstallerUtils.dpToPx(activity, 6), InstallerUtils.dpToPx(activity, 10), InstallerUtils.dpToPx(activity, 6));
                activity.stateView.setBackground(new RoundedCardDrawable(activity, 1));
                productRow.addView(activity.stateView);
                licenseSection.addView(productRow);
                View divider = new View(activity); divider.setBackgroundColor(0xff302b40);
                LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(MATCH_PARENT, InstallerUtils.dpToPx(activity, 1));
                line.topMargin = InstallerUtils.dpToPx(activity, 14); line.bottomMargin = InstallerUtils.dpToPx(activity, 14); licenseSection.addView(divider, line);
                LinearLayout keyRow = new LinearLayout(activity); keyRow.setGravity(Gravity.CENTER_VERTICAL);
                // Both labels use a fixed 78 dp width so the key and validity values line up in
                // one column.
                keyRow.addView(activity.createText("Key :", 13, 0xffa49cbe, false), new LinearLayout.LayoutParams(InstallerUtils.dpToPx(activity, 78), WRAP_CONTENT));
                TextView keyhint = activity.createText(activity.license.optString("key_hint"), 14, 0xfff2edff, true);
                // The key hint stays on one line and is cut in the middle, so a long value keeps
                // both its start and its end visible.
                keyhint.setTypeface(Typeface.MONOSPACE); keyhint.setSingleLine(true); keyhint.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                keyRow.addView(keyhint, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                licenseSection.addView(keyRow); activity.addSpacer(licenseSection, 14);
                LinearLayout validityRow = new LinearLayout(activity); validityRow.setGravity(Gravity.CENTER_VERTICAL);
                validityRow.addView(activity.createText("Validity :", 13, 0xffa49cbe, false), new LinearLayout.LayoutParams(InstallerUtils.dpToPx(activity, 78), WRAP_CONTENT));
                activity.expiryView = activity.createText("", 16, 0xffad8aff, true); activity.expiryView.setTypeface(Typeface.MONOSPACE); validityRow.addView(activity.expiryView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); licenseSection.addView(validityRow);
                LinearLayout shizukuSection = activity.createSection(activity.content, 20);
                activity.shizukuStatusView = activity.createText("Shizuku \u00b7 Not connected", 18, 0xffff8d9a, true);
                // A polite live region lets accessibility services announce status changes without
                // interrupting speech.
                activity.shizukuStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                shizukuSection.addView(activity.shizukuStatusView); activity.addSpacer(shizukuSection, 9); shizukuSection.addView(activity.hintView = activity.createText(activity.idleHint, 13, 0xffa49cbe, false)); activity.addSpacer(shizukuSection, 15);
                activity.connectButton = activity.createButton("Connect Shizuku", 2, null); shizukuSection.addView(activity.connectButton, new LinearLayout.LayoutParams(MATCH_PARENT, InstallerUtils.dpToPx(activity, 49)));
                activity.connectButton.setOnClickListener(new ActionClickListener(activity, 0));
                // Each route must be an object with a string id; getJSONArray, getJSONObject and
                // getString throw on a missing or mistyped entry, and any exception from the
                // catalog lookup or addGameCard is caught too. The loop stops at the first bad
                // entry, keeps cards already added and shows an error.
                try {
                        JSONArray routes = activity.license.getJSONArray("routes");
                        for (int i = 0; i < routes.length(); i++) {
                                activity.addGameCard(GameCatalog.find(routes.getJSONObject(i).getString("id")));
                        }
                } catch (Exception invalidRoutes) {
                        activity.postError("Invalid licensed game list. Log in again.");
                }
                // The logout button is added after the game cards, so it ends the list.
                View logout = activity.createButton("Log out", 6, "logout");
                activity.content.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, InstallerUtils.dpToPx(activity, 48)));
                logout.setOnClickListener(new ActionClickListener(activity, 1));
                // Order matters here. The Shizuku status views created above must exist before
                // refreshControls runs, and nextRefreshTime is reset to 0 before refreshIfDue
                // is called.
                activity.addStatusText(activity.content); activity.setBusy(false); activity.refreshControls(); activity.shizuku.onShizukuReady(); activity.nextRefreshTime = 0L; activity.refreshIfDue();
                // A false flag still completes the login; only a notice is posted about the key
                // not being saved.
                if (!flag) {
                        activity.postError("Logged in. Secure key autofill could not be saved on this device.");
                }
                return;
            default:
                if (activity.destroyed) return;
                // Ends the operation: clears busy and the selected card, lets the screen sleep
                // again and posts the final message, passing 100 as the progress on success or 0
                // otherwise.
                activity.setBusy(false); activity.selectedCard = null; activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); activity.postStatus((CardViews) payload, message, flag ? 100 : 0, false);
        }
    }
}
