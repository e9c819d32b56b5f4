/*
 * Seals and opens the paired desktop's bearer token with an AES-256-GCM key kept in the Android
 * key store under one fixed alias. encrypt and decrypt both reach the key through key(), which
 * creates it on first use, so either may run first. decrypt accepts only the colon-joined IV and
 * cipher text that encrypt produces.
 */
package com.vellebex.reader;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Protects the desktop's bearer token with an AES-GCM key that stays in the Android key store.
 * The stored text is the Base64 IV and the Base64 cipher text, joined by a colon.
 */
final class TokenStore {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "vellebex-terminal-token";

    private TokenStore() { }

    /**
     * Synchronized so two first callers cannot both generate a key under the alias; an existing
     * key is reused so tokens sealed earlier stay readable.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // The Android key store must be loaded, with no parameter, before keys can be read.
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    static String encrypt(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the cipher picks one on init, which is why getIV() is stored beside the
        // sealed text.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
            + Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    static String decrypt(String stored) throws Exception {
        try {
            // Limit -1 keeps empty trailing parts, so exactly one colon is required; "iv:" still
            // gives two parts and fails later at decryption.
            String[] parts = stored.split(":", -1);
            if (parts.length != 2) throw new IOException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception unreadable) {
            throw new IOException("Telefondaki eşleştirme kaydı açılamadı. Bilgisayardan QR ile yeniden eşleştirin.", unreadable);
        }
    }
}
