package my.id.amethyst.proxionline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Client of the online licence service. Requests and answers are JSON; every answer carries the
 * service's clock (server_time, seconds), which currentServerTime follows. Files and the runtime
 * module arrive AES-GCM encrypted under a key wrapped (RSA-OAEP) for this device's wrap key.
 */
public final class LicenseClient {
    public static final String EC_ALIAS = "amethyst_proxi_online_device_1";
    public final String baseUrl;
    public final KeystoreIdentity identity;
    /** Server clock minus the local clock, in seconds. */
    public volatile long clockOffset;

    public LicenseClient(Context context) throws IOException {
        baseUrl = context.getString(R.string.online_service_url);
        identity = new KeystoreIdentity(context.getApplicationContext());
    }

    public final long currentServerTime() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * Signs the login with this device's EC key, created with an attestation challenge on first
     * use, and hands over the RSA wrap key for later downloads.
     */
    public final JSONObject login(String key) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        try {
            if (!keys.containsAlias(EC_ALIAS)) KeystoreIdentity.generateEcKey(EC_ALIAS, identity.deviceId.getBytes(StandardCharsets.UTF_8));
        } catch (Exception failed) {
            throw new IOException("Failed to generate key pair.", failed);
        }
        if (!KeystoreIdentity.isCertificateChainValid(keys, EC_ALIAS, true)) throw new IOException("Attestation certificate expired.");
        long time = currentServerTime();
        JSONObject request = new JSONObject().put("key", key).put("device_id", identity.deviceId).put("time", time)
                .put("device_key", KeystoreIdentity.publicKeyBase64(keys, EC_ALIAS)).put("wrap_key", identity.wrapPublicKeyPem())
                .put("signature", KeystoreIdentity.signWithEcKey(keys, EC_ALIAS, key + "|" + identity.deviceId + "|" + time));
        return post("login", request);
    }

    public final JSONObject checkUpdate(String session, String gameId) throws Exception {
        return post("manifest", new JSONObject().put("session", session).put("route", gameId));
    }

    public final byte[] downloadFile(String session, String gameId, String fileId) throws Exception {
        return decrypt(post("file", new JSONObject().put("session", session).put("route", gameId).put("id", fileId)
                .put("wrap_key", identity.wrapPublicKeyPem())));
    }

    public final byte[] downloadRuntime(String session) throws Exception {
        return decrypt(post("runtime", new JSONObject().put("session", session).put("wrap_key", identity.wrapPublicKeyPem())));
    }

    public final void sendReport(JSONObject report) throws Exception {
        post("log", report);
    }

    public final byte[] decrypt(JSONObject envelope) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, (PrivateKey) keys.getKey("amethyst_proxi_online_wrap_1", null));
        byte[] key = unwrap.doFinal(Base64.getDecoder().decode(envelope.getString("wrapped_key")));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.getDecoder().decode(envelope.getString("iv"))));
        return cipher.doFinal(Base64.getDecoder().decode(envelope.getString("data")));
    }

    /**
     * A refusal's "error" text becomes the IOException message.
     */
    public final JSONObject post(String path, JSONObject request) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("Online service error " + status + ".");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (in) { in.transferTo(body); }
            JSONObject answer = new JSONObject(body.toString(StandardCharsets.UTF_8));
            if (answer.has("server_time")) clockOffset = answer.getLong("server_time") - System.currentTimeMillis() / 1000;
            if (status >= 400 || answer.has("error")) throw new IOException(answer.optString("error", "Online service error " + status + "."));
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
