// Stand-in for the Google Mobile Ads SDK: MobileAds (stubs/, not the real SDK). No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Completes with the built-in adapters (MobileAds itself and AdMobAdapter) READY. The
     * listener is called later on the main looper, as the real SDK does.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final Map<String, AdapterStatus> statuses = new HashMap<>();
        final AdapterStatus ready = new AdapterStatus() {
            @Override
            public AdapterStatus.State getInitializationState() {
                return AdapterStatus.State.READY;
            }
        };
        // Both adapters share one READY status, whereas the SDK lists each adapter it finds with
        // its own state, which can be NOT_READY.
        statuses.put(MobileAds.class.getName(), ready);
        statuses.put(AdMobAdapter.class.getName(), ready);
        final InitializationStatus status = new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return Collections.unmodifiableMap(statuses);
            }
        };
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(status);
            }
        });
    }

    /** Test devices change nothing: the stand-in serves no real ads. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static String getVersion() {
        // A fixed string, whereas the SDK reports its real version.
        return "0.0.0-stand-in";
    }
}
