// Stand-in for the Google Mobile Ads SDK: AdapterResponseInfo (stubs/, not the real SDK).
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final String adSourceId;
    private final Bundle credentials;

    AdapterResponseInfo(String adSourceId, Bundle credentials) {
        this.adSourceId = adSourceId;
        this.credentials = credentials;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    /** Null: this adapter served the ad without an error. */
    public AdError getAdError() {
        return null;
    }

    public Bundle getCredentials() {
        return credentials;
    }
}
