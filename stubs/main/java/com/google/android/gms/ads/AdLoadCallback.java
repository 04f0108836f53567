// Stand-in for the Google Mobile Ads SDK: AdLoadCallback (stubs/, not the real SDK).
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
