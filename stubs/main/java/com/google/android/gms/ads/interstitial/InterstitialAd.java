// Stand-in for the Google Mobile Ads SDK: InterstitialAd (stubs/, not the real SDK). No network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

public class InterstitialAd extends FullScreenAdStandIn {
    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        loadOnMainLooper(adUnitId, InterstitialAd::new, callback);
    }

    public void show(Activity activity) {
        // The activity is ignored, whereas the SDK shows the ad over it.
        play(null);
    }
}
