package my.id.amethyst.proxionline;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide report sender. Reports are queued and sent to the online service in order on the
 * logger's own thread; a crash is written to crash.json and sent on the next start.
 */
public final class OnlineLogger {
    public static final Object LOCK = new Object();
    public static OnlineLogger instance;
    public static boolean crashHandlerInstalled;
    /** The current login's session token, "" when logged out. */
    public static volatile String session = "";
    /** The key being used, when it has a known key format. Written under LOCK. */
    public static String currentKey = "";
    /** The last debug steps, sent with each report. */
    public static final ArrayDeque<String> trail = new ArrayDeque<>();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ConcurrentLinkedQueue<JSONObject> pending = new ConcurrentLinkedQueue<>();
    public final File crashFile;
    public final LicenseClient client;

    public OnlineLogger(Context context) throws Exception {
        crashFile = new File(context.getFilesDir(), "crash.json");
        client = new LicenseClient(context);
    }

    public static void appendDebug(String step) {
        synchronized (LOCK) {
            if (trail.size() >= 20) trail.removeFirst();
            trail.addLast(System.currentTimeMillis() / 1000 + " " + step);
        }
    }

    public static String userMessage(Exception error) {
        return MainActivity.errorMessage(error);
    }

    /**
     * Never throws: logging must not break the job that reports.
     */
    public static void report(String level, String code, String message, Throwable error, String key, JSONObject extra) {
        try {
            OnlineLogger logger;
            synchronized (LOCK) { logger = instance; }
            if (logger == null) return;
            logger.pending.add(logger.build(level, code, message, error, key, extra));
            logger.executor.execute(new LoggerTask(logger, 1));
        } catch (Throwable ignored) {}
    }

    public final JSONObject build(String level, String code, String message, Throwable error, String key, JSONObject extra) throws Exception {
        JSONObject report = new JSONObject().put("level", level).put("code", code).put("message", message)
                .put("time", System.currentTimeMillis() / 1000).put("device", Build.MODEL).put("sdk", Build.VERSION.SDK_INT)
                .put("device_id", client.identity.deviceId).put("session", session);
        synchronized (LOCK) {
            String used = key != null ? key : currentKey;
            // Only the key's product and duration part is sent, never the whole key.
            report.put("key", used.length() > 8 ? used.substring(0, used.length() - 8) + "********" : "");
            report.put("debug", String.join("\n", trail));
        }
        if (error != null) {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            report.put("error", stack.toString());
        }
        if (extra != null) report.put("extra", extra);
        return report;
    }
}
