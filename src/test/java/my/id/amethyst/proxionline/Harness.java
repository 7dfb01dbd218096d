package my.id.amethyst.proxionline;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import keystore.AndroidKeyStoreProvider;
import online.OnlineService;

/**
 * Starts what the app needs from stubs/ and the app itself, the way a device would.
 */
public final class Harness {
    public static OnlineService service;
    public static File serviceRoot;
    public static boolean deviceReady;

    public static void setUp() throws Exception {
        if (!deviceReady) {
            deviceReady = new ProcessBuilder("bash", "stubs/device.sh").inheritIO().start().waitFor() == 0;
        }
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        if (service == null) {
            serviceRoot = Files.createTempDirectory("online-service").toFile();
            service = new OnlineService(serviceRoot, Uri.parse(context.getString(R.string.online_service_url)).getPort());
            service.start();
        }
        d.h.a = null; d.h.b = d.h.f = d.h.g = false;
        d.h.j.clear(); d.h.k.clear(); d.h.l.clear();
        c.b_2.services.clear(); d.l.connections.clear();
        OnlineLogger.instance = null;
        service.published.clear();
        for (GameConfig game : GameCatalog.games.values()) {
            deleteTree(new File("/storage/emulated/0/Android/data/" + game.packageName + "/files/UE4Game"));
            deleteTree(new File(serviceRoot, game.id));
        }
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** MainActivity from the app's launcher intent. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs queued worker tasks and main-thread posts until both are quiet. */
    public static void settle(MainActivity activity) {
        try {
            for (int round = 0; round < 6; round++) {
                if (!activity.executor.isShutdown()) activity.executor.submit(() -> {}).get(60, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception failed) {
            throw new AssertionError(failed);
        }
    }

    /** A login response as the service would send it, handed over as LoginResultTask does. */
    public static JSONObject login(MainActivity activity, String product, long sessionSeconds, String... routes) throws Exception {
        long now = activity.client.currentServerTime();
        JSONArray list = new JSONArray();
        for (String route : routes) list.put(new JSONObject().put("id", route).put("package", GameCatalog.find(route).packageName));
        JSONObject response = new JSONObject().put("type", "login").put("expires_at", now + 7200).put("session_until", now + sessionSeconds)
                .put("product", product).put("routes", list).put("key_hint", product + "1D****WXYZ").put("session", "session-" + now);
        activity.runOnUiThread(new LoginUiRunnable(activity, response, product + "1DABCDWXYZ", true, 0));
        settle(activity);
        return response;
    }

    public static void installApp(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Connect Shizuku as a user does: tap Connect, start Shizuku in its app, return. */
    public static void connectShizuku(ActivityController<MainActivity> controller) {
        installApp("moe.shizuku.privileged.api");
        MainActivity activity = controller.get();
        activity.connectButton.performClick();
        shadowOf(activity).getNextStartedActivity();
        d.h.start();
        controller.pause().resume();
        settle(activity);
        settle(activity);
    }

    /** Files the online service offers for a route: id, then content. */
    public static void serve(String route, Object... files) throws Exception {
        File folder = new File(serviceRoot, route);
        folder.mkdirs();
        for (int i = 0; i < files.length; i += 2) Files.write(new File(folder, (String) files[i]).toPath(), (byte[]) files[i + 1]);
    }

    public static File target(String route, String id) {
        GameConfig game = GameCatalog.find(route);
        return new File("/storage/emulated/0/Android/data/" + game.packageName + "/files/" + game.targets.get(id));
    }

    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    /** One raw HTTP exchange on the loopback port; returns the whole response. */
    public static String http(int port, String request) throws Exception {
        try (java.net.Socket socket = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write(request.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
        }
    }

    public static ArrayList<String> texts(View view) {
        ArrayList<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView text && text.getText().length() > 0) found.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        return found;
    }

    public static ArrayList<String> screen(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
