// Stand-in for the Google Mobile Ads SDK: ServerSideVerificationOptions (stubs/, not the real SDK).
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    private final String userId;

    private ServerSideVerificationOptions(String userId) {
        this.userId = userId;
    }

    public static class Builder {
        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId);
        }
    }
}
