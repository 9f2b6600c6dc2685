/*
 * Turns a PIN into Base64 MD5 text and exposes the native routine doWork(text, key). The static
 * initializer loads the native library on first use of the class, so even md5Base64 fails with
 * UnsatisfiedLinkError if that library cannot load.
 */
package com.zenrenix.taxophone.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Util {
    // Loads the 'native-lib' library when this class is initialized.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Encodes the text with the platform default charset, hashes it to 16 bytes and Base64-encodes
     * them. trim removes the line break that Base64.DEFAULT appends. Null or empty input throws
     * IllegalArgumentException.
     */
    public static String md5Base64(String pin) {
        String text = pin;
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("PIN cannot be empty");
        }
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            byte[] hash = msgDigest.digest(text.getBytes());
            text = Base64.encodeToString(hash, Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException ignore) {
        }
        return text;
    }

    /**
     * Runs in native code, which is available only after the static initializer has loaded the
     * library.
     */
    public static native String doWork(String text, String key);
}
