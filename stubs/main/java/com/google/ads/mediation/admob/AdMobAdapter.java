// Stand-in for the Google Mobile Ads SDK: AdMobAdapter, used only as a network-extras key (stubs/, not the real SDK).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
