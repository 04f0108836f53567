// Stand-in for the Facebook SDK's AccessToken (stubs/, not the real SDK): the token of the user
// the stand-in's login signed in. A refresh answers later on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {
    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    /** Set by FacebookStandIn when a session starts or ends. */
    static volatile AccessToken current = null;

    private final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public static boolean isCurrentAccessTokenActive() {
        // Any token that is set counts as active, because these tokens never expire; the real
        // check is also false for an expired token.
        return current != null;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getUserId() {
        return userId;
    }

    /** Fails with no current token, or when a test called FacebookStandIn.failNextTokenRefresh(). */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = current;
            if (token == null || FacebookStandIn.takeRefreshFailure()) {
                if (callback != null) {
                    callback.OnTokenRefreshFailed(new FacebookException(
                        token == null ? "No current access token to refresh." : "Failed to refresh the access token."));
                }
            } else if (callback != null) {
                callback.OnTokenRefreshed(token);
            }
        });
    }
}
