/*
 * Decrypts only; nothing here encrypts. The key is the UTF-8 bytes of a string resource. That
 * string must encode to exactly 32 bytes for AES-256, while 16 or 24 bytes would select AES-128 or
 * AES-192. The IV is the first 16 decoded bytes and the rest is the cipher text. Any failure, such
 * as bad Base64, a wrong key, bad padding or a payload shorter than 16 bytes, ends as null.
 */
package puzzle.appservice.com.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import puzzle.appservice.com.R;

/**
 * The server's encrypted payloads: Base64 of a 16-byte IV followed by the AES-256-CBC (PKCS#5)
 * cipher text of the JSON, under the app's key.
 */
public class AES256Manager {
    private static final String TAG = "AES256Manager";

    /**
     * The JSON inside payload, or null when it can't be decrypted.
     */
    public static String decryption(String payload, Context context) {
        try {
            byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
            byte[] key = context.getString(R.string.aes_key).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
            // Example: 48 decoded bytes give a 16-byte IV and 32 bytes of cipher text, which is
            // two blocks. After PKCS#5 unpadding that leaves 16 to 31 bytes of JSON.
            return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 16, bytes.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decryption: ", e);
            return null;
        }
    }
}
