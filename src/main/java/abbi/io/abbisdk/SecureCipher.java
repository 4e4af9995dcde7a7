/*
 * The key is read, or created and stored, once in the constructor under a class-wide lock. Each
 * encrypt call draws a fresh random IV and stores it beside the ciphertext, so decrypt can rebuild
 * the same GCMParameterSpec. If the constructor fails, key stays null, and later calls fail inside
 * their try blocks and return null.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts strings with AES-GCM under one random key per installation, kept Base64 encoded in the
 * SDK's own preferences file. A result is the JSON {"iv": Base64, "data": Base64}; a failure to
 * encrypt or decrypt gives null.
 */
public class SecureCipher {
    public static final String KEY_PREFS_NAME = AbbiPreferenceStore.SDK_PACKAGE + ".cipher";
    public static final String KEY_NAME = "key";
    public SecretKey key;

    public SecureCipher(Context context) {
        try {
            // Locked so that two stores built at the same time do not each create a key.
            synchronized (SecureCipher.class) {
                SharedPreferences keyPrefs = context.getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE);
                String storedKey = keyPrefs.getString(KEY_NAME, null);
                if (storedKey == null) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    // A 256-bit key is 32 bytes, which is stored as a 44-character Base64 string.
                    generator.init(256);
                    storedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                    // commit writes to disk before it returns, so the new key is stored before the
                    // lock is released.
                    keyPrefs.edit().putString(KEY_NAME, storedKey).commit();
                }
                key = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to create cipher key " + e.getMessage());
        }
    }

    public String encrypt(String plainText) throws JSONException {
        // 12 bytes is the standard GCM nonce size. A nonce must never repeat under the same key,
        // which is why each call fills a new one from SecureRandom.
        byte[] iv = new byte[12];
        byte[] encrypted;
        try {
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            encrypted = cipher.doFinal(plainText.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            WalkMeLog.error("failed to encrypt " + e.getMessage());
            return null;
        }
        // JSONException from these puts is thrown to the caller instead of giving null, because
        // this code is outside the try block.
        return new JSONObject()
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .toString();
    }

    public String decrypt(String encryptedText) {
        try {
            JSONObject json = new JSONObject(encryptedText);
            byte[] iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP);
            byte[] data = Base64.decode(json.getString("data"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal checks the 128-bit tag before returning. Altered data or a different key
            // throws, and so does a missing "iv" or "data" entry; each of these is caught and
            // gives null.
            return new String(cipher.doFinal(data), Charset.forName("UTF-8"));
        } catch (Exception e) {
            WalkMeLog.error("failed to decrypt " + e.getMessage());
            return null;
        }
    }
}
