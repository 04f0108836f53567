// Stand-in for the Facebook SDK's GraphRequest (stubs/, not the real SDK). FacebookStandIn's
// in-memory graph answers; executeAsync always completes later, on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    final AccessToken accessToken;
    final String graphPath;
    final boolean delete;
    Bundle parameters = new Bundle();
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.delete = delete;
        this.callback = callback;
    }

    /** The callback gets the response's "data" array, or null on error. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", false, response -> {
            if (callback != null) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, true, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Returns nothing here, unlike the SDK, whose executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> complete(FacebookStandIn.answer(this)));
    }

    void complete(GraphResponse response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
