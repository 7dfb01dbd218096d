// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
// name with software keys kept in memory (KeyStore; KeyGenerator AES; KeyPairGenerator EC and RSA
// from a KeyGenParameterSpec, with a self-signed certificate, or for an attestation challenge a
// leaf and the root that signs it). Runs and tests call install().
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import com.android.internal.org.bouncycastle.jce.X509Principal;
import com.android.internal.org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final ConcurrentHashMap<String, Key> keys = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Certificate[]> chains = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Software stand-in for AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Pair.class.getName());
        put("KeyPairGenerator.RSA", Pair.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Aes extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Pair extends KeyPairGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override public KeyPair generateKeyPair() {
            try {
                // The algorithm is chosen by whether the spec holds an AlgorithmParameterSpec, not
                // by the name the generator was requested under. Here an EC request without a
                // parameter spec gets an RSA pair, whereas the device keystore generates the
                // requested algorithm.
                boolean ec = spec.getAlgorithmParameterSpec() != null;
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(ec ? "EC" : "RSA");
                generator.initialize(ec ? spec.getAlgorithmParameterSpec() : new RSAKeyGenParameterSpec(spec.getKeySize(), RSAKeyGenParameterSpec.F4));
                KeyPair pair = generator.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                if (spec.getAttestationChallenge() == null) {
                    chains.put(spec.getKeystoreAlias(), new Certificate[]{certificate("CN=" + spec.getKeystoreAlias(), "CN=" + spec.getKeystoreAlias(), pair, pair, ec)});
                    return pair;
                }
                // An attested key's chain ends in a root that signs the leaf, as on a device.
                KeyPair root = generator.generateKeyPair();
                chains.put(spec.getKeystoreAlias(), new Certificate[]{
                        certificate("CN=" + spec.getKeystoreAlias(), "CN=Attestation Root", pair, root, ec),
                        certificate("CN=Attestation Root", "CN=Attestation Root", root, root, ec)});
                return pair;
            } catch (Exception failed) {
                throw new IllegalStateException("Failed to generate key pair.", failed);
            }
        }
    }

    static Certificate certificate(String subject, String issuer, KeyPair subjectPair, KeyPair issuerPair, boolean ec) throws Exception {
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setSubjectDN(new X509Principal(subject));
        certificate.setIssuerDN(new X509Principal(issuer));
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400000L));
        certificate.setPublicKey(subjectPair.getPublic());
        certificate.setSignatureAlgorithm(ec ? "SHA256withECDSA" : "SHA256withRSA");
        return certificate.generate(issuerPair.getPrivate());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return chains.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) { Certificate[] chain = chains.get(alias); return chain == null ? null : chain[0]; }
        /**
         * Always null here, while the device keystore reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only the key is kept and the given chain is dropped. The device keystore stores the
         * chain together with the key.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Certificate-only entries are refused here and engineIsCertificateEntry always answers
         * false, whereas the device keystore accepts and reports such entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); chains.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store does nothing here, whereas the device keystore throws
         * UnsupportedOperationException. Load here also accepts a non-null stream, which the
         * device keystore rejects.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
