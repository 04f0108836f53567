// Stand-in for the Google Mobile Ads SDK: ResponseInfo (stubs/, not the real SDK).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    /**
     * A random id for each object, whereas the SDK reports the id the ad server assigned to the
     * response.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;

    /** The response of one load for adUnitId, always served by AdMob itself (no mediation). */
    public ResponseInfo(String adUnitId) {
        Bundle credentials = new Bundle();
        credentials.putString("adUnitId", adUnitId);
        loaded = new AdapterResponseInfo("AdMob", credentials);
    }

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    public String getResponseId() {
        return responseId;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(loaded);
    }
}
