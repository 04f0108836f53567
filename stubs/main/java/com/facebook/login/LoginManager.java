// Stand-in for the Facebook SDK's LoginManager (stubs/, not the real SDK). No login screen opens:
// the result is posted to the main looper and handed to the app's CallbackManagers. The login
// succeeds only for the user a test signed in with FacebookStandIn.signIn, and is canceled otherwise.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandIn;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static LoginManager instance = null;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            // This never calls onError, unlike the SDK, which reports a failed login through it;
            // every result but RESULT_OK counts as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new LoginResult());
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    /** A canceled login leaves an existing session as it was. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored here, unlike the SDK, which asks the user to grant them.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean signedIn = FacebookStandIn.startSession();
            CallbackManagerImpl.deliver(REQUEST_CODE, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        });
    }

    /** Clears the token and the profile at once; the ProfileTrackers are told. */
    public void logOut() {
        FacebookStandIn.endSession();
    }
}
