// Stand-in for the Google Mobile Ads SDK: AdapterStatus (stubs/, not the real SDK).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State {
        NOT_READY,
        READY
    }

    State getInitializationState();
}
