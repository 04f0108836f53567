// Stand-in for the Facebook SDK's GameRequestDialog (stubs/, not the real SDK). No dialog opens:
// show() posts to the main looper, adds the app requests to FacebookStandIn's graph and hands the
// result, as the SDK's activity result, to the callback registered on a CallbackManager under the
// dialog's request code (the latest registration wins). With no recipients the stand-in's friend
// picker picks every friend. Not logged in, or nobody to send to: onCancel. A recipient who is not
// a friend: onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64210;

    /** The code reads nothing from the result. */
    public static final class Result {
        /**
         * Unlike the SDK's Result, this one has no getRequestId or getRequestRecipients, and the
         * request id from show() is not passed in.
         */
        private Result() {
        }
    }

    /**
     * The activity is ignored here, unlike the SDK, which opens the dialog from it.
     */
    public GameRequestDialog(Activity activity) {
    }

    /** A null callback takes the results and drops them. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (callback == null) {
                return true;
            }
            if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Result());
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void show(final GameRequestContent content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = new Intent();
            String requestId = null;
            try {
                requestId = FacebookStandIn.sendAppRequests(content.getRecipients(), content.getMessage(), content.getData());
            } catch (FacebookException e) {
                data.putExtra("error", e.getMessage());
            }
            CallbackManagerImpl.deliver(REQUEST_CODE, requestId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        });
    }
}
