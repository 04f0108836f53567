// Stand-in for Google Sign-In (stubs/, not the real SDK): nobody is signed in unless a test calls
// signInForTests(). No Google server is contacted.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** Completes with the account a test signed in; fails with ApiException otherwise. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is ignored and only the test hooks decide the result, whereas the SDK reads
        // the result from the returned intent.
        if (signedInAccount == null) {
            return Tasks.forException(new ApiException("12501: sign-in was cancelled"));
        }
        return Tasks.forResult(signedInAccount);
    }

    // ---- test hooks ----

    /** The user completes the sign-in screen with an account. */
    public static synchronized void signInForTests() {
        signedInAccount = new GoogleSignInAccount();
    }

    /** Back to nobody signed in. */
    public static synchronized void signOutForTests() {
        signedInAccount = null;
    }
}
