// Stand-in for the Google Mobile Ads SDK: RewardedAd (stubs/, not the real SDK). No network.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAdStandIn {
    /**
     * Every ad grants this fixed reward, whereas the SDK uses the reward set for the ad unit.
     */
    private final RewardItem rewardItem = new RewardItem("reward", 1);

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        loadOnMainLooper(adUnitId, RewardedAd::new, callback);
    }

    /** No server verifies rewards here. */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    /** The reward comes after the paid event and before dismissed. */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        play(rewardListener == null ? null : new Runnable() {
            @Override
            public void run() {
                rewardListener.onUserEarnedReward(rewardItem);
            }
        });
    }
}
