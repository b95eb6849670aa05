/*
 * Encrypts strings with the RC4 stream cipher, using the key's ASCII bytes, and returns Base64
 * text without line breaks; decrypt reverses this. Each call builds a new cipher, so the keystream
 * restarts and the same key recovers the text.
 */
package com.calroro.printservice;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4Cipher {

    public static String encrypt(String str,String key) {
        String result = "";
        try {
            SecretKeySpec k = new SecretKeySpec(key.getBytes("ASCII"), "RC4");
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, k);
            byte[] encryptedData = cipher.update(str.getBytes("UTF-8"));

            k = new SecretKeySpec(key.getBytes("ASCII"), "RC4");
            cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, k);
            byte[] decryptedData = cipher.update(encryptedData);
            String decryptedText = new String(decryptedData, "UTF8");

            result = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (Exception ex) {
            // Any exception, a null argument included, returns an empty string, the same result as
            // encrypting an empty string.
            result = "";
        }
        return result;
    }

    public static String decrypt(String str,String key) {
        String result = "";
        try {
            byte[] encryptedData = Base64.decode(str, Base64.NO_WRAP);
            SecretKeySpec k = new SecretKeySpec(key.getBytes("ASCII"), "RC4");
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, k);
            byte[] decryptedData = cipher.update(encryptedData);

            result = new String(decryptedData, "UTF-8");
        } catch (Exception ex) {
            // Invalid Base64 or any other exception yields an empty string; the decrypted bytes
            // are read as UTF-8.
            result = "";
        }

        return result;
    }
}
