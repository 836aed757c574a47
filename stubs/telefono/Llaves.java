// Stand-in for the phone's secure hardware behind the Android Keystore: a java.security Provider
// named "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes a
// KeyGenParameterSpec (alias, size). Keys live in memory, for as long as the process.
package telefono;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class Llaves extends Provider {

    private static final Map<String, SecretKey> guardadas = new ConcurrentHashMap<>();

    public Llaves() {
        super("AndroidKeyStore", "1.0", "Llaves del móvil, en memoria");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    public static final class Generador extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        /**
         * Android's keystore KeyGenerator rejects any init without a KeyGenParameterSpec; here
         * this one and the size-only init are accepted, and a key made without an alias is not
         * stored.
         */
        @Override protected void engineInit(SecureRandom azar) {}

        @Override protected void engineInit(int tam, SecureRandom azar) {
            bits = tam;
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom azar) {
            KeyGenParameterSpec k = (KeyGenParameterSpec) spec;
            alias = k.getKeystoreAlias();
            if (k.getKeySize() > 0) bits = k.getKeySize();
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator gen = KeyGenerator.getInstance("AES", "SunJCE");
                gen.init(bits);
                // The key comes from SunJCE, so getEncoded gives its bytes, unlike Android
                // Keystore keys, whose getEncoded returns null.
                SecretKey clave = gen.generateKey();
                if (alias != null) guardadas.put(alias, clave);
                return clave;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] clave) {
            return guardadas.get(alias);
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey clave = guardadas.get(alias);
            return clave == null ? null : new KeyStore.SecretKeyEntry(clave);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key k, char[] c, Certificate[] cadena) {
            guardadas.put(alias, (SecretKey) k);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] cadena) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) {
            guardadas.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(guardadas.keySet());
        }

        @Override public boolean engineContainsAlias(String alias) {
            return guardadas.containsKey(alias);
        }

        @Override public int engineSize() { return guardadas.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] clave) {}
        @Override public void engineLoad(InputStream in, char[] clave) {}
    }
}
