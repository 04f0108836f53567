// Stand-in for the Google Mobile Ads SDK: AdError (stubs/, not the real SDK).
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    /**
     * Takes no domain, unlike the SDK, whose constructor also needs one.
     */
    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /** The underlying error; this stand-in never chains errors. */
    public AdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
