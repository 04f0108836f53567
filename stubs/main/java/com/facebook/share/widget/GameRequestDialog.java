// Stand-in for the Facebook SDK's GameRequestDialog (stubs/, not the real SDK). No dialog opens:
// show() posts to the main looper, adds the app requests to FacebookStandIn's graph and calls the
// registered callback. With no recipients the stand-in's friend picker picks every friend. Not
// logged in, or nobody to send to: onCancel. A recipient who is not a friend: onError.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        private Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private FacebookCallback<Result> callback = null;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        final FacebookCallback<Result> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<String> sentTo = new ArrayList<>();
            String requestId;
            try {
                requestId = FacebookStandIn.sendAppRequests(content.getRecipients(), content.getMessage(), content.getData(), sentTo);
            } catch (FacebookException e) {
                if (callback != null) {
                    callback.onError(e);
                }
                return;
            }
            if (callback == null) {
                return;
            }
            if (requestId != null) {
                callback.onSuccess(new Result(requestId, sentTo));
            } else {
                callback.onCancel();
            }
        });
    }
}
