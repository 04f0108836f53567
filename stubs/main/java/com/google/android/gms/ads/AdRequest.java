// Stand-in for the Google Mobile Ads SDK: AdRequest (stubs/, not the real SDK). It keeps nothing:
// the stand-in's loads read nothing from a request.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * Both arguments are ignored, unlike the SDK, which adds the extras to the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
