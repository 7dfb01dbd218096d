package my.id.amethyst.proxionline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static installer.InstallerUtils.dpToPx;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.KeyStoreException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import installer.InstallerUtils;
import shizuku.ReleasePredicate;
import shizuku.ShizukuListeners;
import shizuku.StartupCheckTask;

/**
 * Single-screen activity for license login, per-game import, update and launch cards, and the
 * Shizuku connection state. All view fields are reset by buildLayout and may be null between
 * layouts.
 */
public final class MainActivity extends Activity {
    /**
     * One worker thread, so background tasks run one at a time in submission order. It is shut
     * down with shutdownNow in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<View> actionViews = new ArrayList<>();
    public final LinkedHashMap<String, CardViews> cards = new LinkedHashMap<>();
    public final RefreshTicker refreshRunnable = new RefreshTicker(this);
    public LicenseClient client;
    public LicenseStore store;
    public ShizukuManager shizuku;
    public LinearLayout content;
    public TextView expiryView, stateView, statusText, shizukuStatusView, hintView;
    public IconButton connectButton;
    public EditText keyField;
    public ProgressBar loadingBar;
    public Bitmap brandBitmap;
    public CardViews selectedCard;
    public volatile JSONObject license;
    public String sessionKey = "", idleHint = "Start Shizuku, then tap Connect Shizuku.";
    /**
     * Compared against SystemClock.elapsedRealtime, so wall-clock changes do not shift the refresh
     * schedule.
     */
    public long nextRefreshTime;
    public boolean destroyed, busy, verified, updateRunning, reconnectPending;
    /** Whether the key field shows the key; whether the user has typed in it. */
    public boolean keyVisible, keyEdited;
    /** The last text posted through postInfo, shown by renderStatus. */
    public String pendingStatus = "";
    public static final int DEFAULT_FLAGS = 0;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xFF090C1B); getWindow().setNavigationBarColor(0xFF090C1B);
        // Sets up the shared logger once per process and chains the crash handler.
        try {
            // Only the call that actually creates the logger keeps a non-null reference. Later
            // activity instances skip the rest of this block.
            OnlineLogger logger = null;
            synchronized (OnlineLogger.LOCK) {
                if (OnlineLogger.instance == null) {
                    logger = new OnlineLogger(getApplicationContext());
                    OnlineLogger.instance = logger;
                }
            }
            if (logger != null) {
                boolean installHandler;
                // The flag is read and set under the same lock, so only one CrashHandler is
                // installed per process. It wraps the previous default handler rather than
                // replacing it outright.
                synchronized (OnlineLogger.LOCK) {
                    installHandler = !OnlineLogger.crashHandlerInstalled;
                    OnlineLogger.crashHandlerInstalled = true;
                }
                if (installHandler) {
                    try {
                        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(logger, previous));
                    } catch (Throwable ignored) {}
                }
                logger.executor.execute(new LoggerTask(logger, 0));
                OnlineLogger.appendDebug("app:start");
            }
        } catch (Throwable ignored) {}
        // If verification or any collaborator constructor throws, the compact error layout is
        // shown instead of the login screen. In that case client, store and shizuku may stay null.
        try {
            InstallerUtils.verifyPackage(this);
            client = new LicenseClient(this);
            store = new LicenseStore(this);
            shizuku = new ShizukuManager(this, new ShizukuStatusCallback(this));
            showLogin();
        } catch (Exception error) {
            OnlineLogger.report("error", "startup_failed", OnlineLogger.userMessage(error), error, null, null);
            buildLayout(true);
            addHeader(content); addStatusText(content); postError(errorMessage(error));
        }
        // Posted even when startup failed. onResume removes it before posting again, so only one
        // ticker chain runs.
        handler.post(refreshRunnable);
    }

    /**
     * Clears every stored view reference first, so methods such as refreshControls and
     * updateExpiry do not update views from a previous layout.
     */
    public final void buildLayout(boolean compact) {
        actionViews.clear(); cards.clear(); selectedCard = null;
        expiryView = stateView = null; keyField = null; statusText = null; loadingBar = null;
        shizukuStatusView = hintView = null; connectButton = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false);
        if (compact) scroll.setBackgroundColor(0xFF10111B); else scroll.setBackground(new GradientBackground());
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(compact ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpToPx(this, 20), dpToPx(this, 26), dpToPx(this, 20), dpToPx(this, 26));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        // The content width is the screen width minus 40dp, capped at 540dp and floored at 220dp.
        // For example, at 3x density on a 1080px screen: 1080 - 120 = 960, which is below 1620, so
        // 960px is used.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(this, 40), dpToPx(this, 540));
        root.addView(content, new LinearLayout.LayoutParams(Math.max(dpToPx(this, 220), width), WRAP_CONTENT));
        setContentView(scroll);
    }

    /**
     * Drops the license, session key and logger session before rebuilding, so no state from a
     * previous login survives a return to this screen.
     */
    public final void showLogin() {
        try { OnlineLogger.session = ""; } catch (Throwable ignored) {}
        license = null; sessionKey = ""; verified = reconnectPending = false;
        buildLayout(true); LinearLayout page = content;
        page.setPadding(dpToPx(this, 8), dpToPx(this, 16), dpToPx(this, 8), dpToPx(this, 16));
        addHeader(page); addSpacer(page, 26);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dpToPx(this, 14), dpToPx(this, 2), dpToPx(this, 6), dpToPx(this, 2));
        row.setBackground(new RoundedCardDrawable(this, 1));
        keyField = new EditText(this); keyField.setHint("License key"); keyField.setTextColor(0xFFF2EDFF);
        keyField.setHintTextColor(0xFF807596); keyField.setSingleLine(true); keyField.setTextSize(16);
        keyField.setTypeface(Typeface.MONOSPACE);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        keyField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        keyField.setBackgroundColor(Color.TRANSPARENT); keyField.setPadding(dpToPx(this, 5), dpToPx(this, 10), dpToPx(this, 8), dpToPx(this, 10));
        // A 32-character cap is well above the longest key the submit pattern accepts, which is 14
        // characters.
        keyField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        // Not saved in instance state and excluded from autofill, so the key is not restored or
        // offered back by the system.
        keyField.setSaveEnabled(false);
        keyField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        keyField.setContentDescription("License key"); keyField.setImeOptions(EditorInfo.IME_ACTION_GO);
        row.addView(keyField, new LinearLayout.LayoutParams(0, dpToPx(this, 44), 1));
        IconView show = new IconView(this, "eye"); show.setContentDescription("Show license key");
        show.setBackground(null); actionViews.add(show);
        row.addView(show, new LinearLayout.LayoutParams(dpToPx(this, 40), dpToPx(this, 44)));
        show.setOnClickListener(new RowClickListener(this, show, 2));
        IconView paste = new IconView(this, "paste"); paste.setContentDescription("Paste license key");
        paste.setBackground(null); actionViews.add(paste);
        row.addView(paste, new LinearLayout.LayoutParams(dpToPx(this, 40), dpToPx(this, 44)));
        paste.setOnClickListener(new ActionClickListener(this, 2));
        page.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 50)));
        addSpacer(page, 14);
        IconButton login = createButton("Login", 2, "login"); login.setTextSize(17);
        page.addView(login, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 46)));
        login.setOnClickListener(new ActionClickListener(this, 3));
        keyField.setOnEditorActionListener(new KeyEditorListener(this));
        addSpacer(page, 17);
        TextView footer = createText("ONE KEY \u00b7 ONE DEVICE", 10, 0xFF9385B2, true);
        footer.setLetterSpacing(0.12f); footer.setGravity(Gravity.CENTER); page.addView(footer);
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setIndeterminate(true);
        loadingBar.setIndeterminateTintList(ColorStateList.valueOf(0xFFAD8AFF));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, dpToPx(this, 4)); progressParams.topMargin = dpToPx(this, 16);
        page.addView(loadingBar, progressParams);
        addStatusText(page); addSpacer(page, 7); setBusy(false);
        // Startup check runs on the worker thread after the login UI exists.
        executor.execute(new StartupCheckTask(this, 3));
    }

    /**
     * Ignored while busy or when there is no key field, such as on the error layout.
     */
    public final void submitLicense() {
        if (busy || keyField == null) return;
        // Locale.ROOT keeps upper-casing independent of the device language.
        String key = keyField.getText().toString().trim().toUpperCase(Locale.ROOT);
        // The key is a product prefix, then a duration code, then 8 alphanumerics. For example,
        // "AB" + "2H" + 8 gives 12 characters, and "VLR" + "30D" + 8 gives 14.
        if (!key.matches("(?:DFM|VLR|AB)(?:2H|4H|6H|1D|3D|7D|30D)[A-Z0-9]{8}")) {
            postError("Enter a valid PROXI license key.");
            return;
        }
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(keyField.getWindowToken(), 0);
        // Marked busy before queuing, so a second tap or IME action cannot submit twice.
        setBusy(true); postError("Verifying license and device\u2026");
        executor.execute(new ActivityUiTask(this, key, 1));
    }

    /**
     * Builds one game card and registers it in cards under game.id. card.installed gates the
     * visible buttons.
     */
    public final void addGameCard(GameConfig game) {
        CardViews card = new CardViews();
        card.game = game;
        boolean installed = false;
        try { getPackageManager().getApplicationInfo(game.packageName, 0); installed = true; }
        catch (PackageManager.NameNotFoundException missing) {}
        card.installed = installed;
        card.panelState = OperationType.IMPORT;
        LinearLayout section = createSection(content, 20);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView artwork = new ImageView(this);
        try { artwork.setImageDrawable(getPackageManager().getApplicationIcon(game.packageName)); }
        catch (PackageManager.NameNotFoundException unavailable) {
            // Fallback artwork when the package icon is unavailable. An id without a case throws
            // out of addGameCard.
            artwork.setImageResource(switch (game.id) {
                case "dfm-gl" -> R.drawable.game_dfm_gl;
                case "dfm-gr" -> R.drawable.game_dfm_gr;
                case "dfm-cn" -> R.drawable.game_dfm_cn;
                case "vlr-cn" -> R.drawable.game_vlr_cn;
                case "ab-gl" -> R.drawable.game_ab_gl;
                case "ab-cn" -> R.drawable.game_ab_cn;
                default -> throw new IllegalArgumentException("Unknown game artwork.");
            });
        }
        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER); artwork.setContentDescription(game.title);
        top.addView(artwork, new LinearLayout.LayoutParams(dpToPx(this, 50), dpToPx(this, 50)));
        LinearLayout copy = new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        copyParams.leftMargin = dpToPx(this, 14); top.addView(copy, copyParams);
        copy.addView(createText("ab-cn".equals(game.id) ? "Arena Breakout China" : game.title, 19, 0xFFF2EDFF, true));
        addSpacer(copy, 6);
        TextView path = createText(game.packageName, 12, 0xFFA49CBE, false);
        path.setTypeface(Typeface.MONOSPACE);
        copy.addView(path);
        if (!card.installed) { addSpacer(copy, 5); copy.addView(createText("Game not installed", 12, 0xFFFF8D9A, false)); }
        section.addView(top);
        addSpacer(section, 17);
        // A receipt file marks a completed import.
        card.panelState = new RecoveryStore(this, game.id).receiptFile.getBaseFile().exists()
                ? OperationType.LAUNCH
                : OperationType.IMPORT;
        // The primary and delete buttons are shown only when the package is installed.
        card.primaryButton = createButton("Import & Launch", 5, "download");
        card.primaryButton.setVisibility(card.installed ? View.VISIBLE : View.GONE);
        section.addView(card.primaryButton, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 44)));
        card.primaryButton.setOnClickListener(new RowClickListener(this, card, 0));
        updatePrimaryButton(card);
        card.progressRow = new LinearLayout(this); card.progressRow.setOrientation(LinearLayout.VERTICAL);
        card.progressRow.setPadding(dpToPx(this, 14), dpToPx(this, 13), dpToPx(this, 14), dpToPx(this, 13));
        card.progressRow.setBackground(new RoundedCardDrawable(this, 1));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.topMargin = dpToPx(this, 10);
        section.addView(card.progressRow, rowParams);
        // The progress row stays hidden until an operation shows it.
        card.progressRow.setVisibility(View.GONE);
        LinearLayout meta = new LinearLayout(this); meta.setGravity(Gravity.CENTER_VERTICAL);
        card.messageView = createText("", 12, 0xFFA49CBE, false);
        card.messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        meta.addView(card.messageView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.percentView = createText("", 12, 0xFFAD8AFF, true); card.percentView.setTypeface(Typeface.MONOSPACE);
        meta.addView(card.percentView); card.progressRow.addView(meta); addSpacer(card.progressRow, 10);
        card.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress values are percentages, 0 to 100.
        card.progressBar.setMax(100);
        card.progressBar.setProgressTintList(ColorStateList.valueOf(0xFFAD8AFF));
        card.progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xFFAD8AFF));
        card.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2C2543));
        card.progressRow.addView(card.progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 5)));
        card.secondaryButton = createButton("Delete imported files", 1, "trash");
        card.secondaryButton.setTextColor(0xFFEFB0C5);
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 46));
        deleteParams.topMargin = dpToPx(this, 10); section.addView(card.secondaryButton, deleteParams);
        card.secondaryButton.setVisibility(card.installed ? View.VISIBLE : View.GONE);
        card.secondaryButton.setOnClickListener(new RowClickListener(this, card, 1));
        cards.put(game.id, card);
    }

    /**
     * Safe to call from the worker thread. Updates are dropped once the activity is destroyed.
     */
    public final void postStatus(CardViews card, String message, int progress, boolean indeterminate) {
        if (destroyed) return;
        runOnUiThread(new ProgressUpdater(this, card, message, indeterminate, progress));
    }

    public final void postCardUpdate(CardViews card, String message, boolean active) {
        if (destroyed) return;
        runOnUiThread(new LoginUiRunnable(this, card, message, active, 1));
    }

    public final void renderStatus() { if (statusText != null) statusText.setText(pendingStatus); }
    /**
     * Shows a Shizuku status text as the Shizuku card's hint while it is not connected.
     */
    public final void showShizukuMessage(String message) { idleHint = message; refreshControls(); }
    public final void showShizukuRequired() { showShizukuMessage("Connect Shizuku first, then tap the game again."); }
    public final void postInfo(String message) { if (!destroyed) runOnUiThread(new ActivityUiTask(this, message, 0)); }
    /**
     * Posted rather than run at once, so a message shown while a layout is being built lands in
     * that layout's status text.
     */
    public final void postError(String message) { if (!destroyed) handler.post(new ActivityUiTask(this, message, 3)); }

    /**
     * Rejects a login response unless both expires_at and session_until are strictly after server
     * time. Every route must match a catalog game of the same product and package with no repeats,
     * and the route count must equal the matching catalog count.
     */
    public final void validateLogin(JSONObject response) throws IOException, JSONException {
        if (!"login".equals(response.getString("type"))
                || response.getLong("expires_at") <= client.currentServerTime()
                || response.getLong("session_until") <= client.currentServerTime())
            throw new IOException("License is expired.");
        String product = response.getString("product");
        if (!Arrays.asList("DFM", "VLR", "AB").contains(product))
            throw new IOException("Unknown licensed product.");
        JSONArray routes = response.getJSONArray("routes");
        HashSet<String> routeIds = new HashSet<>();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            GameConfig reference = GameCatalog.find(route.getString("id"));
            if (!reference.product.equals(product)
                    || !reference.packageName.equals(route.getString("package"))
                    || !routeIds.add(reference.id)) throw new IOException("Invalid licensed game list.");
        }
        long productRoutes = GameCatalog.games.values().stream()
                .filter(new ReleasePredicate(product, 3)).count();
        // Together with the duplicate check, this requires the exact number of distinct routes. An
        // extra or missing route fails.
        if (routes.length() != productRoutes)
            throw new IOException("Incomplete licensed game list.");
    }

    /**
     * Checks a signed manifest against this card's game and returns IMPORT when no receipt exists,
     * UPDATE when any file is pending, and LAUNCH otherwise.
     */
    public final OperationType resolveUpdateState(CardViews card, JSONObject manifest) throws IOException, JSONException {
        GameConfig game = card.game;
        if (!"manifest".equals(manifest.getString("type")) || !game.id.equals(manifest.getString("route")) || !game.packageName.equals(manifest.getString("package")) || !game.product.equals(manifest.getString("product")) || manifest.getLong("until") <= client.currentServerTime()) throw new IOException("Invalid signed update manifest.");
        // There must be exactly one manifest entry per file the game defines.
        JSONArray updates = manifest.getJSONArray("files"); if (updates.length() != game.targets.size()) throw new IOException("Incomplete update manifest.");
        ArrayList<SignedUpdateInfo> manifestFiles = new ArrayList<>(); HashMap<String, Integer> installed = new HashMap<>(); HashMap<String, String> sources = new HashMap<>();
        // Each file must be a known id at its expected path, between 1 byte and 64 MiB (67,108,864
        // bytes), with cipher_size exactly size + 16. For example, size 1000 requires cipher_size
        // 1016. Stored versions default to 0 and stored hashes to "".
        for (int i = 0; i < updates.length(); i++) { JSONObject update = updates.getJSONObject(i); String id = update.getString("id"); if (!game.targets.containsKey(id) || !game.targets.get(id).equals(update.getString("path")) || update.getLong("size") < 1 || update.getLong("size") > 64L*1024*1024 || update.getLong("cipher_size") != update.getLong("size") + 16) throw new IOException("Unapproved update file."); manifestFiles.add(new SignedUpdateInfo(id, update.getInt("version"), update.getString("sha256"))); installed.put(id, getPreferences(MODE_PRIVATE).getInt("version-"+id, 0)); sources.put(id, getPreferences(MODE_PRIVATE).getString("source-hash-"+id, "")); }
        boolean receipt = new RecoveryStore(this, game.id).receiptFile.getBaseFile().exists();
        // Reached empty only when the game itself defines no files.
        if (manifestFiles.isEmpty()) throw new IOException("Empty update manifest."); HashSet<String> used = new HashSet<>(); boolean pending = false;
        for (SignedUpdateInfo update : manifestFiles) {
            // Because the counts match, a repeated id means some required file is absent.
            if (!used.add(update.fileId)) throw new IOException("Duplicate update file."); int current = installed.getOrDefault(update.fileId, 0);
            // A version below the stored one is rejected. A file is pending if its version
            // differs, or if a stored hash exists and differs. An empty stored hash never marks a
            // file pending.
            if (update.version < current) throw new IOException("An older file version was rejected."); String rawHash = sources.getOrDefault(update.fileId, ""); pending |= current != update.version || (!rawHash.isEmpty() && !rawHash.equals(update.sha256));
        }
        return !receipt ? OperationType.IMPORT : (pending ? OperationType.UPDATE : OperationType.LAUNCH);
    }
    /**
     * At most one version poll per 45 seconds, and only when idle and logged in with cards shown.
     */
    public final void refreshIfDue() {
        if (!destroyed && !busy && !updateRunning && license != null && !cards.isEmpty() && client != null && SystemClock.elapsedRealtime() >= nextRefreshTime) {
            // The next due time is set before queuing, so later ticks do not queue duplicates
            // while this poll runs.
            nextRefreshTime = SystemClock.elapsedRealtime() + 45000;
            updateRunning = true; refreshControls();
            // The license, key and card list are snapshotted so the task is not affected by later
            // changes on the UI thread.
            JSONObject session = license; String key = sessionKey;
            ArrayList<CardViews> pendingCards = new ArrayList<>(cards.values());
            executor.execute(new UpdateCheckTask(this, session, key, pendingCards));
        }
    }

    /**
     * Every view in actionViews, including all created buttons, is disabled while busy.
     */
    public final void setBusy(boolean value) { busy = value; for (View view : actionViews) view.setEnabled(!value); if (keyField != null) keyField.setEnabled(!value); if (loadingBar != null) loadingBar.setVisibility(value ? View.VISIBLE : View.GONE); refreshControls(); }
    /**
     * Maps known failure messages to user text. A null or blank message gives the generic text,
     * even for EOFException.
     */
    public static String errorMessage(Exception error) {
        Throwable cursor = error; String raw = error.getMessage();
        if (raw == null || raw.trim().isEmpty()) return "Operation failed. Please retry.";
        if (raw.equals("Storage operation failed: Close the game completely before importing."))
            return "Close the game completely, then try the operation again.";
        if (raw.equals("Storage operation failed: Start this game once and initialize its resources first."))
            return "Open the game once and finish loading its resources. Close it, then try again.";
        if (raw.equals("Attestation certificate expired."))
            return "The server rejected a device security certificate outside its validity period. Check for an Android update. [AT-DATE]";
        if (raw.equals("Failed to generate key pair.") || raw.equals("Failed to generate attestation certificate chain")) {
            // Walks at most 8 causes, which also stops on a cyclic cause chain.
            for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
                if (cursor instanceof KeyStoreException
                        && String.valueOf(cursor).contains("internal Keystore code: 26"))
                    return "Android could not obtain a device security key. Check for an Android update or use another device. [AT-KEY]";
            }
            return "Android could not create the device security credentials. Restart the device and try again. [AT-KEY]";
        }
        if (error instanceof EOFException
                || raw.startsWith("unexpected end of stream")
                || raw.equals("Software caused connection abort"))
            return "The connection dropped before the operation could finish. Check your connection and try again.";
        // URLs are masked and the result is capped at 240 characters.
        String clean = raw.replaceAll("https?://[^\\s]+", "[service]");
        return clean.length() > 240 ? clean.substring(0, 240) : clean;
    }
    public final LinearLayout createSection(LinearLayout parent, int pad) { LinearLayout section = new LinearLayout(this); section.setOrientation(LinearLayout.VERTICAL); section.setPadding(dpToPx(this, pad), dpToPx(this, pad), dpToPx(this, pad), dpToPx(this, pad)); section.setBackground(new RoundedCardDrawable(this, 0)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dpToPx(this, 18); parent.addView(section, params); return section; }
    public static void updatePrimaryButton(CardViews card) { card.primaryButton.setText(card.panelState == OperationType.UPDATE ? "Update" : card.panelState == OperationType.LAUNCH ? "Launch" : "Import & Launch"); card.primaryButton.label = card.panelState == OperationType.LAUNCH ? "launch" : "download"; card.primaryButton.invalidate(); }
    /**
     * Registered in actionViews so setBusy enables and disables it.
     */
    public final IconButton createButton(String text, int background, String icon) { IconButton button = new IconButton(this, icon); button.setText(text); button.setAllCaps(false); button.setTextColor(0xFFF2EDFF); button.setTextSize(15); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setPadding(dpToPx(this, 18), 0, dpToPx(this, 18), 0); button.setGravity(Gravity.CENTER); button.setBackground(InstallerUtils.createRipple(this, background)); actionViews.add(button); return button; }
    public final TextView createText(String text, int sp, int color, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setLineSpacing(dpToPx(this, 3), 1); view.setIncludeFontPadding(false); return view; }
    public final void addHeader(LinearLayout parent) {
        ImageView logo = createBrand(106);
        logo.setAlpha(0.55f);
        // createBrand has already set LinearLayout params, so this cast holds.
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(logo, logoParams);
        addSpacer(parent, 19);
        TextView title = createText("AMETHYST", 30, 0xFFF2EDFF, true);
        title.setAlpha(0.65f);
        title.setGravity(Gravity.CENTER); title.setLetterSpacing(0.075f);
        title.setShadowLayer(dpToPx(this, 5), 0, 0, 0x668850DF);
        title.setAutoSizeTextTypeUniformWithConfiguration(18, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        parent.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 42)));
        addSpacer(parent, 8);
        parent.addView(new DividerView(this), new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(this, 12)));
    }
    /**
     * The brand bitmap is decoded once and reused. inSampleSize 4 decodes at a quarter of the
     * width and height.
     */
    public final ImageView createBrand(int sizeDp) {
        if (brandBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            brandBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amethyst_brand, options);
        }
        ImageView logo = new ImageView(this);
        logo.setImageBitmap(brandBitmap); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Amethyst"); logo.setAdjustViewBounds(true);
        logo.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(this, sizeDp), dpToPx(this, sizeDp)));
        return logo;
    }
    public final void addStatusText(LinearLayout parent) { statusText = createText("", 13, 0xFFA49CBE, false); statusText.setGravity(Gravity.CENTER); statusText.setPadding(dpToPx(this, 6), dpToPx(this, 14), dpToPx(this, 6), 0); parent.addView(statusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
    /**
     * A 1px-wide empty view used only for vertical spacing.
     */
    public final void addSpacer(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dpToPx(this, height))); }
    public final void updateExpiry() {
        if (license == null || expiryView == null || client == null) return;
        // Remaining seconds, clamped at 0. A missing expires_at reads as 0 and shows Expired. For
        // example, 93784 seconds shows "1d  02:03:04".
        long remaining = Math.max(0, license.optLong("expires_at") - client.currentServerTime());
        expiryView.setText(remaining == 0 ? "Expired" : String.format(Locale.US, "%dd  %02d:%02d:%02d", remaining / 86400, remaining % 86400 / 3600, remaining % 3600 / 60, remaining % 60));
        expiryView.setTextColor(remaining == 0 ? 0xFFFF8D9A : 0xFFAD8AFF);
        if (stateView != null) {
            stateView.setText(remaining == 0 ? "Expired" : "Active");
            stateView.setTextColor(remaining == 0 ? 0xFFFF8D9A : 0xFF68E8AA);
        }
    }

    /**
     * Keeps the screen on and clears the status error for the duration of the operation.
     */
    public final void startOperation(CardViews card, String message) { selectedCard = card; setBusy(true); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); postStatus(card, message, -1, true); postError(""); }
    /**
     * Replays an interrupted install only when its pending file belongs to this card's game.
     * Otherwise it fails and names the game to select.
     */
    public final void recoverInstall(RecoveryStore store, Map<String, StorageHolder> locations, CardViews card) throws Exception {
        AtomicFile pending = store.pendingFile;
        if (!pending.getBaseFile().exists()) return;
        String route = store.readPendingRecord().getString("route");
        if (!route.equals(card.game.id)) {
            throw new IOException("Select " + GameCatalog.find(route).title + " first to recover its interrupted installation.");
        }
        postStatus(card, "Recovering previous installation\u2026", -1, true);
        InstallerUtils.recover(store.parseRecord(store.readPendingRecord()), locations);
        // Deleted only after recovery returns, so a failed recovery can be retried.
        pending.delete();
    }
    /**
     * Pauses Shizuku handling and stops the refresh ticker while in the background.
     */
    @Override public final void onPause() { if (shizuku != null) shizuku.enabled = false; super.onPause(); handler.removeCallbacks(refreshRunnable); }
    @Override public final void onResume() {
        super.onResume(); handler.removeCallbacks(refreshRunnable); handler.post(refreshRunnable);
        if (shizuku != null) {
            shizuku.enabled = true;
            if (shizuku.wantsConnection && !shizuku.released) shizuku.requestPermission();
            if (license != null && !busy) {
                // A pending reconnect asks for permission again instead of treating Shizuku as
                // ready.
                if (reconnectPending) {
                    reconnectPending = false;
                    shizuku.requestPermission();
                } else {
                    shizuku.onShizukuReady();
                }
            }
        }
    }
    /**
     * Back is swallowed while an operation runs.
     */
    @Override public final void onBackPressed() { if (busy) { if (selectedCard != null) postStatus(selectedCard, "An operation is running. Keep the app open until it completes.", -1, true); return; } super.onBackPressed(); }
    @Override public final void onDestroy() {
        // Set first so posts from still-running worker tasks are dropped.
        destroyed = true; handler.removeCallbacksAndMessages(null);
        if (shizuku != null) {
            shizuku.released = true; shizuku.unbindService();
            // All listener lists are guarded by the received-listener list.
            synchronized (ShizukuListeners.receivedListeners) {
                ShizukuListeners.permissionListeners.removeIf(new ReleasePredicate(shizuku.permissionHandler, 1));
            }
            synchronized (ShizukuListeners.receivedListeners) {
                ShizukuListeners.deadListeners.removeIf(new ReleasePredicate(shizuku.stopHandler, 0));
            }
            synchronized (ShizukuListeners.receivedListeners) {
                ShizukuListeners.receivedListeners.removeIf(new ReleasePredicate(shizuku.reconnector, 2));
            }
        }
        // Interrupts any running task before the activity goes away.
        executor.shutdownNow(); super.onDestroy();
    }

    public final void refreshControls() {
        // Does nothing on the login and error screens, where no Shizuku status view exists.
        if (destroyed || license == null || shizukuStatusView == null) return;
        boolean connected = shizuku != null && shizuku.isServiceAlive();
        String status = connected ? "\u2713  Shizuku connected" : "Shizuku \u00b7 Not connected";
        // Text is set only on change, to avoid repeated relayouts.
        if (!shizukuStatusView.getText().toString().equals(status)) shizukuStatusView.setText(status);
        shizukuStatusView.setTextColor(connected ? 0xFF68E8AA : 0xFFFF8D9A);
        String hint = connected ? "Ready to import or delete. Close the selected game first." : idleHint;
        if (!hintView.getText().toString().equals(hint)) hintView.setText(hint);
        if (connectButton != null) {
            connectButton.setText(connected ? "\u2713  Connected" : "Connect Shizuku");
            connectButton.setEnabled(!busy && !connected);
        }
        // The license must still be unexpired by server time to enable imports and launches.
        boolean licenseReady = client != null && license.optLong("expires_at") > client.currentServerTime();
        for (CardViews card : cards.values()) {
            // The primary button also requires the game to be installed.
            card.primaryButton.setEnabled(!busy && !updateRunning && connected && licenseReady && card.installed);
            card.primaryButton.setAlpha(card.primaryButton.isEnabled() ? 1f : .55f);
            card.primaryButton.setContentDescription(card.game.title + " \u00b7 " + (connected ? card.primaryButton.getText() : "Unavailable. Connect Shizuku first."));
            boolean deletable = false;
            if (!busy && !updateRunning && connected) {
                // Delete is offered only when a receipt for this game exists.
                deletable = new RecoveryStore(this, card.game.id).receiptFile.getBaseFile().exists();
            }
            card.secondaryButton.setEnabled(deletable);
            card.secondaryButton.setAlpha(card.secondaryButton.isEnabled() ? 1f : .45f);
        }
    }
}
