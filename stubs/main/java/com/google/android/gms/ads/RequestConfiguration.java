// Stand-in for the Google Mobile Ads SDK: RequestConfiguration (stubs/, not the real SDK). It keeps
// nothing: the stand-in serves no real ads, so test devices change nothing.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
