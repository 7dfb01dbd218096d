package my.id.amethyst.proxionline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyStoreException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.regex.Pattern;

import installer.InstallerUtils;

/**
 * Holds a per-install random device id and helpers for AndroidKeyStore keys: EC signing keys under
 * caller-chosen aliases and one fixed RSA wrap key.
 */
public final class KeystoreIdentity {
    /**
     * The \b stops longer codes such as 260 from matching code 26.
     */
    public static final Pattern INTERNAL_ERROR_PATTERN =
            Pattern.compile("internal Keystore code:\\s*26\\b");
    public final Context context;
    public final String deviceId;

    /**
     * A stored id is reused only if it is exactly 32 lowercase hex characters. A missing id reads
     * as "" and is replaced like any other malformed value.
     */
    public KeystoreIdentity(Context appContext) throws IOException {
        context = appContext;
        SharedPreferences prefs = appContext.getSharedPreferences("identity", 0);
        String id = prefs.getString("id", "");
        if (!id.matches("[a-f0-9]{32}")) {
            // Sixteen random bytes are hex-encoded into the new id. The check above only accepts
            // 32 hex characters.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = InstallerUtils.toHex(bytes);
            // commit() writes synchronously and returns false on failure. The constructor throws
            // then, so it never hands out an id that would not survive a restart.
            if (!prefs.edit().putString("id", id).commit()) {
                throw new IOException("Cannot save device identity.");
            }
        }
        deviceId = id;
    }

    // Walks up to eight causes looking for a permanent internal Keystore error.
    public static boolean isKeyStoreFailure(Exception problem) {
        Throwable current = problem;
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            // Both the message and toString() are searched, since either may carry the code. A
            // null message becomes the text "null".
            String message = current.getMessage() + " " + current;
            if (INTERNAL_ERROR_PATTERN.matcher(message).find()) {
                return true;
            }
            // The numeric code and transient flag exist only from API 33. Any error reading them
            // is ignored and the walk goes on to the next cause.
            if (Build.VERSION.SDK_INT >= 33 && current instanceof KeyStoreException) {
                try {
                    KeyStoreException keyStoreError = (KeyStoreException) current;
                    if (keyStoreError.getNumericErrorCode() == 16
                            && !keyStoreError.isTransientFailure()) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Returns the SHA-256 hex of the certificate's encoded public key. It returns "" when the
     * alias is empty or not present.
     */
    public static String publicKeyBase64(KeyStore keyStore, String alias)
            throws java.security.KeyStoreException, NoSuchAlgorithmException {
        return !alias.isEmpty() && keyStore.containsAlias(alias)
                ? InstallerUtils.sha256Hex(keyStore.getCertificate(alias).getPublicKey().getEncoded())
                : "";
    }

    /**
     * Generates a P-256 key that signs with SHA-256 and needs no user authentication. With a
     * non-null challenge, the key's certificate chain carries an attestation over it.
     */
    public static void generateEcKey(String alias, byte[] challenge) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec.Builder specification = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false);
        if (challenge != null) {
            specification.setAttestationChallenge(challenge);
        }
        generator.initialize(specification.build());
        // Log lines before and after generation show which key type was in progress if generation
        // hangs or fails.
        OnlineLogger.appendDebug(challenge != null ? "keygen:ec-attest start" : "keygen:ec-compat start");
        generator.generateKeyPair();
        OnlineLogger.appendDebug(challenge != null ? "keygen:ec-attest ok" : "keygen:ec-compat ok");
    }

    public static String signWithEcKey(KeyStore keyStore, String alias, String data)
            throws UnsupportedEncodingException, InvalidKeyException, java.security.KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // AndroidKeyStore keys have no password, hence the null.
        signature.initSign((PrivateKey) keyStore.getKey(alias, null));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // The ECDSA signature is DER-encoded and then standard Base64, with padding.
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Returns false for a missing chain or a certificate count out of bounds. An expired or
     * not-yet-valid certificate makes checkValidity() throw instead of returning false.
     */
    public static boolean isCertificateChainValid(
            KeyStore keyStore,
            String alias,
            boolean requiresAttestation
    ) throws java.security.KeyStoreException, CertificateExpiredException, CertificateNotYetValidException {
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        if (certificates == null || certificates.length < (requiresAttestation ? 2 : 1)
                || certificates.length > 6) {
            return false;
        }
        for (Certificate certificate : certificates) {
            X509Certificate item = (X509Certificate) certificate;
            item.checkValidity();
            // Every certificate must stay valid for at least ten more minutes.
            if (item.getNotAfter().getTime() < System.currentTimeMillis() + 600_000L) {
                return false;
            }
        }
        return true;
    }

    /**
     * synchronized so two concurrent callers cannot both find the alias missing and generate the
     * wrap key twice.
     */
    public final synchronized String wrapPublicKeyPem() throws IOException, InvalidAlgorithmParameterException,
            java.security.KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried.
        keyStore.load(null);
        if (!keyStore.containsAlias("amethyst_proxi_online_wrap_1")) {
            KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // RSA-3072 for decryption only, with OAEP padding. SHA-1 and SHA-256 are both allowed,
            // so either OAEP digest can be used.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    "amethyst_proxi_online_wrap_1",
                    KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(3072)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(false)
                    .build());
            OnlineLogger.appendDebug("keygen:rsa-wrap start");
            generator.generateKeyPair();
            OnlineLogger.appendDebug("keygen:rsa-wrap ok");
        }
        // The X.509-encoded public key matches the BEGIN PUBLIC KEY armour.
        String key = Base64.getEncoder().encodeToString(
                keyStore.getCertificate("amethyst_proxi_online_wrap_1").getPublicKey().getEncoded()
        );
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // PEM body is wrapped at 64 characters per line.
        for (int i = 0; i < key.length(); i += 64) {
            // Math.min keeps the last, shorter line inside the string.
            pem.append(key, i, Math.min(i + 64, key.length())).append('\n');
        }
        return pem.append("-----END PUBLIC KEY-----\n").toString();
    }

}
