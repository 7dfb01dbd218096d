package my.id.amethyst.proxionline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service started for a DFM game's launch with that import's token. It serves the
 * game on the loopback address (LocalServerTask): the saved key once, and the runtime module for
 * a verified key. It stops after a served module, on a stop request, or at logout.
 */
public final class GarenaRuntimeService extends Service {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile String token = "";
    public volatile boolean stopRequested, serverActive, launched;
    public volatile String stage = "";
    public ServerSocket serverSocket;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String value = intent == null ? null : intent.getStringExtra("token");
        if (value == null || !value.matches("[a-f0-9]{64}")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("runtime", "Game runtime", NotificationManager.IMPORTANCE_LOW));
        ForegroundNotifier.startForeground(this, new Notification.Builder(this, "runtime")
                .setSmallIcon(R.drawable.amethyst_brand).setContentTitle("Amethyst")
                .setContentText("Game runtime is running.").setOngoing(true).build());
        token = value;
        launched = false;
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(getResources().getInteger(R.integer.runtime_port), 8, InetAddress.getLoopbackAddress());
            } catch (IOException failed) {
                OnlineLogger.report("error", "runtime_bind_failed", "Runtime port unavailable.", failed, null, null);
                stopSelf();
                return START_NOT_STICKY;
            }
            new Thread(new LocalServerTask(this, 0), "runtime-server").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        stopRequested = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
        super.onDestroy();
    }

    /**
     * The key must be a DFM key and the installer's own; it is verified online, and the signed
     * runtime module is downloaded for that session.
     */
    public final byte[] fetchRuntimeModule(String key) throws Exception {
        stage = "key-format";
        if (!key.matches("DFM(?:2H|4H|6H|1D|3D|7D|30D)[A-Z0-9]{8}")) throw new IOException("Invalid key format.");
        stage = "same-key";
        if (!key.equals(new LicenseStore(this).loadLicense())) throw new IOException("Use the same license key as the installer.");
        stage = "login";
        LicenseClient client = new LicenseClient(this);
        JSONObject session = client.login(key);
        stage = "signed-runtime-download";
        byte[] module = client.downloadRuntime(session.getString("session"));
        stage = "runtime-format";
        if (module.length < 1 || module.length > 1048576) throw new IOException("Invalid runtime module.");
        return module;
    }

    /**
     * Reads one CRLF- or LF-ended ASCII line of at most limit characters.
     */
    public static String readRequestLine(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int value = stream.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') break;
            if (line.size() >= limit) throw new IOException("Line too long");
            line.write(value);
        }
        String text = line.toString(StandardCharsets.US_ASCII);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public static void writeHttpResponse(Socket socket, String status, byte[] body) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=us-ascii\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
