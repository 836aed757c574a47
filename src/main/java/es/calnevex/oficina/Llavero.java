/*
 * Encrypts and decrypts strings with a single AES-256 GCM key held in the Android Keystore under a
 * fixed alias. clave() loads the store and returns the existing key, or generates one on first
 * use, so cifrar and descifrar need no setup call. cifrar puts the IV in front of the ciphertext
 * and Base64-encodes both, and descifrar splits that string back at 12 bytes. After borrar removes
 * the key, the next clave() call creates a new one, and earlier ciphertexts no longer decrypt.
 */
package es.calnevex.oficina;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Llavero guarda una clave AES para AES/GCM dentro del Android Keystore.
// Si esta clave desaparece, lo cifrado con ella ya no se puede descifrar.

final class Llavero {

    private static final String ALIAS = "azoficina";
    private static final String TIPO = "AndroidKeyStore";

    private Llavero() {}

    private static SecretKey clave() throws Exception {
        KeyStore ks = KeyStore.getInstance(TIPO);
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, TIPO);
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    // Cifra texto devolviendo IV+datos-cifrados en Base64 (una sola cadena).
    static String cifrar(String claro) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, clave());
        // The cipher chooses the IV at init, and it is stored with the output because decryption
        // needs it; descifrar takes it to be 12 bytes. For a 5-byte text, the result is 12 IV
        // bytes plus 5 data bytes and a 16-byte tag, 33 in all, which Base64 turns into 44
        // characters.
        byte[] iv  = c.getIV();
        byte[] enc = c.doFinal(claro.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv,  0, out, 0,         iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // exacto inverso: descifra desde Base64.
    static String descifrar(String cifradoBase64) throws Exception {
        byte[] todo = Base64.decode(cifradoBase64, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, clave(),
                new GCMParameterSpec(128, Arrays.copyOfRange(todo, 0, 12)));
        return new String(c.doFinal(Arrays.copyOfRange(todo, 12, todo.length)),
                StandardCharsets.UTF_8);
    }

    // Borra la clave: lo cifrado con ella ya no se puede descifrar.
    static void borrar() {
        try {
            KeyStore ks = KeyStore.getInstance(TIPO);
            ks.load(null);
            ks.deleteEntry(ALIAS);
        } catch (Exception ignorado) {}
    }
}
