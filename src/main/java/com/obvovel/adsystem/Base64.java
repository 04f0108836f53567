/*
 * Wraps android.util.Base64 so bytes are encoded to single-line Base64 text and decoded back, and
 * a malformed input surfaces as the checked Base64DecoderException instead of an unchecked one.
 */
package com.obvovel.adsystem;

/**
 * Base64 with the standard alphabet and padding, and no line breaks, as the back end expects.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws Base64DecoderException for text that is not Base64.
     */
    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Only the message is carried over; the IllegalArgumentException is not attached as
            // the cause.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
