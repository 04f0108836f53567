// Stand-in for the Google Mobile Ads SDK: RewardedAd (stubs/, not the real SDK). No network.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private final ResponseInfo responseInfo;
    private final RewardItem rewardItem = new RewardItem("reward", 1);
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidEventListener;
    private ServerSideVerificationOptions verificationOptions;
    private boolean shown = false;

    private RewardedAd(String adUnitId) {
        responseInfo = new ResponseInfo(adUnitId);
    }

    /**
     * Loads for a non-empty unit id and fails for an empty one. The callback is called later on the
     * main looper.
     */
    public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(1, "Invalid request: empty ad unit id."));
                } else {
                    callback.onAdLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        verificationOptions = options;
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    /**
     * Runs the whole show at once, on the calling thread: shown, impression, paid event (zero
     * value: nothing is paid), the reward and dismissed. An ad can be shown only once.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback callback = contentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(new AdValue(0, "USD", 0));
        }
        if (rewardListener != null) {
            rewardListener.onUserEarnedReward(rewardItem);
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
