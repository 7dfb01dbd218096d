/*
 * Encrypts one license string with an AES-256-GCM key kept in the Android Keystore, and stores the
 * base64 ciphertext and IV in private shared preferences. saveLicense creates the key if needed,
 * encrypts, and commits both fields together. loadLicense only reads back if the key already
 * exists, decrypts, and returns the text only when it has the license shape. Both methods lock on
 * the instance and bind the alias as additional authenticated data, and they report failure as ""
 * or false rather than throwing.
 */
package my.id.amethyst.proxionline;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encrypted saved-license store backed by Android Keystore.
 */
public final class LicenseStore {

    private static final String PREFS = "saved-license";

    private static final String ALIAS = "amethyst_proxi_saved_license_1";

    /**
     * The whole string must be one prefix, one duration-like code, then exactly eight uppercase
     * letters or digits; for example "AB7DABCD1234" (12 chars) matches, while any trailing space
     * fails.
     */
    private static final Pattern KEY = Pattern.compile(
            "(?:DFM|VLR|AB)(?:2H|4H|6H|1D|3D|7D|30D)[A-Z0-9]{8}");

    public final Context context;

    public LicenseStore(Context context) {
        this.context = context;
    }

    public final synchronized String loadLicense() {
        // Declared outside the try so that finally can zero the decrypted bytes whether decryption
        // succeeds or throws.
        byte[] text = null;
        try {
            SharedPreferences preferences = this.context.getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE);
            String encoded = preferences.getString("cipher", "");
            // Empty means nothing was saved, and text over 512 chars is rejected before decoding.
            if (encoded.isEmpty() || encoded.length() > 512) {
                return "";
            }
            // Loading never generates a key; without one, no ciphertext could have been produced.
            SecretKey key = getSecretKey(false);
            if (key == null) {
                return "";
            }
            byte[] iv = Base64.getDecoder().decode(
                    preferences.getString("iv", ""));
            // Only a 12-byte IV is accepted here; any other length returns "".
            if (iv.length != 12) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                    128, iv));
            // Must equal the AAD used in saveLicense, or the tag check in doFinal fails.
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            text = cipher.doFinal(Base64.getDecoder().decode(encoded));
            String license = new String(text, StandardCharsets.UTF_8);
            // Decrypted text without the license shape is discarded.
            return KEY.matcher(license).matches() ? license : "";
        } catch (Exception ignored) {
            return "";
        } finally {
            if (text != null) {
                Arrays.fill(text, (byte) 0);
            }
        }
    }

    public final synchronized boolean saveLicense(String key) {
        byte[] text = key.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one; getIV reads it back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(true));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            // Returns the commit result, so true only after both fields are written together.
            return this.context.getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE).edit()
                    .putString("iv", Base64.getEncoder().encodeToString(
                            cipher.getIV()))
                    .putString("cipher", Base64.getEncoder().encodeToString(
                            cipher.doFinal(text)))
                    .commit();
        } catch (Exception ignored) {
            return false;
        } finally {
            // Wipes the byte copy; the caller's String is untouched.
            Arrays.fill(text, (byte) 0);
        }
    }

    /**
     * Returns null only when the alias is missing and create is false; otherwise it generates the
     * key if needed, then fetches it by alias.
     */
    public static SecretKey getSecretKey(boolean create) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) {
                return null;
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey)
                store.getKey(ALIAS, null);
    }
}
