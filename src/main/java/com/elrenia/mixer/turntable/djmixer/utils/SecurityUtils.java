/*
 * Converts strings to and from Base64 text of their UTF-8 bytes with Android's Base64 DEFAULT
 * flags, returning "" when an encoding error is caught.
 */
package com.elrenia.mixer.turntable.djmixer.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class SecurityUtils {

    public static String encode(String value) {
        try {
            // DEFAULT wraps lines and ends the output with a newline, for example "hi" becomes
            // "aGk=\n".
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decode(String value) {
        try {
            byte[] data = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
            if (data == null) {
                return "";
            }
            try {
                // new String(data) uses the platform default charset; malformed Base64 makes
                // Base64.decode throw IllegalArgumentException, which is not caught here.
                return new String(data);
            } catch (Exception exception) {
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
