/*
 * Stores named strings in a private SharedPreferences file, each encrypted with an AES-256-GCM key
 * kept in the Android Keystore and created on first use. An entry is stored as the Base64 IV, a
 * colon, and the Base64 ciphertext with its tag; the entry name is bound as associated data, so a
 * value copied under another name fails to decrypt. A null value deletes the entry, and get
 * returns null for a missing name.
 */
package com.fenratra.gestao;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionVault {
    private final SharedPreferences preferences;

    SessionVault(Context context) {
        preferences = context.getSharedPreferences("secure-v1", Context.MODE_PRIVATE);
    }

    /**
     * The fixed alias means the key is generated once and loaded on later calls; it has no
     * password.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("lm-gestao-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("lm-gestao-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("lm-gestao-v1", null);
    }

    /**
     * commit writes synchronously, and a false result becomes an exception so callers know the
     * value was not saved.
     */
    synchronized void put(String name, String value) throws Exception {
        if (value == null) {
            if (!preferences.edit().remove(name).commit())
                throw new Exception("Não foi possível salvar o acesso neste aparelho.");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the cipher pick a fresh IV for each value, which is
        // why getIV is stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes("UTF-8"));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        if (!preferences.edit().putString(name, encoded).commit())
            throw new Exception("Não foi possível salvar o acesso neste aparelho.");
    }

    synchronized String get(String name) throws Exception {
        String encoded = preferences.getString(name, null);
        if (encoded == null) return null;
        // The split is limited to two parts; an entry with no colon has no second part and throws.
        String[] parts = encoded.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(name.getBytes("UTF-8"));
        // doFinal checks the 128-bit tag, so a changed ciphertext, a different name or a lost key
        // throws instead of returning text.
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    }
}
