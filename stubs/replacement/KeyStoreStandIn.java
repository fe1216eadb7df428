/*
 * Stand-in for Android's keystore, which Robolectric lacks: a provider named "AndroidKeyStore"
 * with an EC key pair generator that keeps each key under its KeyGenParameterSpec alias in memory,
 * and a key store that hands the private key back. Registered only by the tests and the start.
 */
package replacement;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imitates Android's keystore in process memory: the generator files each new key pair under its
 * spec alias in one static map, and every store reads that map, so keys last only while the
 * process runs.
 */
public final class KeyStoreStandIn extends Provider {
    static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's keystore");
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) { @Override public Object newInstance(Object parameter) { return new Generator(); } });
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) { @Override public Object newInstance(Object parameter) { return new Store(); } });
    }

    public static void register() { Security.removeProvider("AndroidKeyStore"); Security.addProvider(new KeyStoreStandIn()); }

    static final class Generator extends KeyPairGeneratorSpi {
        String alias;
        @Override public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override public KeyPair generateKeyPair() {
            // Always makes a secp256r1 pair and ignores the spec's other settings, unlike Android,
            // which follows the spec's curve and key size.
            try { KeyPairGenerator real = KeyPairGenerator.getInstance("EC"); real.initialize(new ECGenParameterSpec("secp256r1")); KeyPair pair = real.generateKeyPair(); keys.put(alias, pair); return pair; }
            catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = keys.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * Gives null, whereas Android returns a self-signed certificate for each generated key
         * pair.
         */
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
