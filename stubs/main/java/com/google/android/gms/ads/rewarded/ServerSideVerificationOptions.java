// Stand-in for the Google Mobile Ads SDK: ServerSideVerificationOptions (stubs/, not the real SDK).
// It keeps nothing: no server verifies rewards here.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    private ServerSideVerificationOptions() {
    }

    public static class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
