// Stand-in for the Vungle SDK: PlayAdCallback (stubs/, not the real SDK).
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onAdRewarded(String placementId);

    void onError(String placementId, VungleException exception);

    void onAdViewed(String placementId);

    void onAdClick(String placementId);

    void onAdLeftApplication(String placementId);

    void creativeId(String creativeId);
}
