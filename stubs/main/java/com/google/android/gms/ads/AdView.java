// Stand-in for the Google Mobile Ads SDK: AdView, a plain View (stubs/, not the real SDK). No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Extends View here, unlike the SDK's AdView, which is a ViewGroup.
 */
public class AdView extends View {
    private String adUnitId;
    private volatile AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** The view has no content to size. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads for a non-empty unit id and fails for an empty one. The listener set at delivery time
     * is called later on the main looper.
     */
    public void loadAd(AdRequest request) {
        // The request is ignored here, unlike the SDK, which sends it with the load.
        final String unitId = adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AdListener listener = adListener;
                if (listener == null) {
                    return;
                }
                if (unitId == null || unitId.isEmpty()) {
                    listener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: empty ad unit id."));
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** There is no refresh timer in this stand-in, so pausing has nothing to stop. */
    public void pause() {
    }

    public void resume() {
    }
}
