// Stand-in for the Vungle SDK: the static Vungle API (stubs/, not the real SDK). No network.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Public, with public static consent methods and a real nested enum, because AdMob also reaches it
 * by reflection. Every callback is posted to the main looper, so it runs after the call returns.
 */
public class Vungle {
    private static final int MISSING_ARGUMENT = 6;
    private static final int NOT_INITIALIZED = 9;
    private static final int UNABLE_TO_PLAY = 10;

    private static volatile boolean initialized = false;
    private static volatile Consent consent = null;
    private static volatile String incentivizedUserId = null;
    private static final Set<String> loadedPlacements = Collections.synchronizedSet(new HashSet<String>());

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private Vungle() {
    }

    /** Succeeds for a non-empty app id and a context; fails with code 6 otherwise. */
    public static void init(final String appId, Context context, final InitCallback callback) {
        final boolean valid = appId != null && !appId.isEmpty() && context != null;
        post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    initialized = true;
                    // onAutoCacheAdAvailable is never called, whereas the SDK reports its
                    // auto-cached placement after init.
                    callback.onSuccess();
                } else {
                    callback.onError(new VungleException(MISSING_ARGUMENT, "Missing app id or context."));
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        // Only the user id is kept; the title, body and button texts are dropped, whereas the SDK
        // shows them when a user closes an incentivized ad early.
        incentivizedUserId = userId;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    /** Null until a status was set. */
    public static Consent getConsentStatus() {
        return consent;
    }

    /** Fails with code 9 before init has succeeded, and with code 6 for an empty placement id. */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final int error = !initialized ? NOT_INITIALIZED : (placementId == null || placementId.isEmpty()) ? MISSING_ARGUMENT : 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (error != 0) {
                    callback.onError(placementId, new VungleException(error, "Cannot load placement " + placementId + "."));
                    return;
                }
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return initialized && loadedPlacements.contains(placementId);
    }

    /**
     * Uses up the loaded ad at once, then runs start, viewed, rewarded and end. Fails with code 9
     * before init, and with code 10 when the placement has no loaded ad.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final int error = !initialized ? NOT_INITIALIZED : !loadedPlacements.remove(placementId) ? UNABLE_TO_PLAY : 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (error != 0) {
                    callback.onError(placementId, new VungleException(error, "Cannot play placement " + placementId + "."));
                    return;
                }
                // Every play reports viewed, rewarded and completed at once with no click, whereas
                // the SDK fires these as the user watches.
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }

    /** Test hook: the user id last passed to setIncentivizedFields. */
    public static String getIncentivizedUserIdForTests() {
        return incentivizedUserId;
    }

    /** Test hook: back to the state of a fresh process (not initialized, no consent, nothing loaded). */
    public static void resetForTests() {
        initialized = false;
        consent = null;
        incentivizedUserId = null;
        loadedPlacements.clear();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
