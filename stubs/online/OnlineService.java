// Stand-in for the online licence service, which can't be had here: a small HTTP server on this
// machine (the JDK's built-in one). Licence login always refuses. The other endpoints work on the
// folder it is given: <root>/<route>/<file id> holds a game file and <file id>.version its
// version (1 when absent), published at its first manifest: size and hash stay those of the first
// bytes seen for that version, as a release would; <root>/runtime.module is the runtime module; reports are appended to
// <root>/logs.jsonl. Files go out AES-GCM encrypted under a fresh key wrapped (RSA-OAEP) for the
// wrap key the request names.
package online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import installer.InstallerUtils;
import my.id.amethyst.proxionline.GameCatalog;
import my.id.amethyst.proxionline.GameConfig;

public final class OnlineService {
    public final File root;
    public final HttpServer server;
    public final ConcurrentHashMap<String, JSONObject> published = new ConcurrentHashMap<>();

    public OnlineService(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("log")) {
                Files.write(new File(root, "logs.jsonl").toPath(), (request + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer = new JSONObject().put("ok", true);
            } else if (path.equals("login")) {
                status = 403;
                answer = new JSONObject().put("error", "Invalid, disabled, or expired license.");
            } else if (request.optString("session").isEmpty()) {
                status = 401;
                answer = new JSONObject().put("error", "Session expired or revoked. Log in again.");
            } else if (path.equals("manifest")) {
                answer = manifest(GameCatalog.find(request.getString("route")));
            } else if (path.equals("file")) {
                GameConfig game = GameCatalog.find(request.getString("route"));
                if (!game.targets.containsKey(request.getString("id"))) throw new IOException("Unknown file.");
                answer = encrypt(Files.readAllBytes(new File(new File(root, game.id), request.getString("id")).toPath()), request.getString("wrap_key"));
            } else if (path.equals("runtime")) {
                answer = encrypt(Files.readAllBytes(new File(root, "runtime.module").toPath()), request.getString("wrap_key"));
            } else {
                status = 404;
                answer = new JSONObject().put("error", "Not found.");
            }
        } catch (Exception failed) {
            status = 400;
            answer = new JSONObject();
            try { answer.put("error", "Bad request: " + failed.getMessage()); } catch (Exception ignored) {}
        }
        try { answer.put("server_time", System.currentTimeMillis() / 1000); } catch (Exception ignored) {}
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public JSONObject manifest(GameConfig game) throws Exception {
        JSONArray files = new JSONArray();
        for (Map.Entry<String, String> target : game.targets.entrySet()) {
            File file = new File(new File(root, game.id), target.getKey());
            byte[] data = Files.readAllBytes(file.toPath());
            File versionFile = new File(file.getPath() + ".version");
            int version = versionFile.exists() ? Integer.parseInt(Files.readString(versionFile.toPath()).trim()) : 1;
            String sha256 = InstallerUtils.sha256Hex(data);
            JSONObject release = published.computeIfAbsent(file.getPath() + "@" + version, name -> new JSONObject(Map.of("size", data.length, "sha256", sha256)));
            files.put(new JSONObject().put("id", target.getKey()).put("path", target.getValue()).put("size", release.getInt("size"))
                    .put("cipher_size", release.getInt("size") + 16).put("version", version).put("sha256", release.getString("sha256")));
        }
        return new JSONObject().put("type", "manifest").put("route", game.id).put("package", game.packageName)
                .put("product", game.product).put("until", System.currentTimeMillis() / 1000 + 600).put("files", files);
    }

    public static JSONObject encrypt(byte[] data, String wrapPem) throws Exception {
        String body = wrapPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey wrap = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        byte[] key = new byte[32], iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        Cipher wrapper = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        wrapper.init(Cipher.ENCRYPT_MODE, wrap);
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("wrapped_key", base64.encodeToString(wrapper.doFinal(key)))
                .put("iv", base64.encodeToString(iv)).put("data", base64.encodeToString(cipher.doFinal(data)));
    }
}
