// Stand-in for the Google Mobile Ads SDK: AdSize (stubs/, not the real SDK).
package com.google.android.gms.ads;

public class AdSize {
    /** Full width, height chosen by the SDK. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
