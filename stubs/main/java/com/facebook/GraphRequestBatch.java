// Stand-in for the Facebook SDK's GraphRequestBatch (stubs/, not the real SDK). executeAsync
// completes later on the main looper: all requests are answered first, then each request's
// callback runs in order, then the batch callbacks.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {
    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests = new ArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();

    public GraphRequestBatch() {
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public boolean isEmpty() {
        return requests.isEmpty();
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Returns nothing here, unlike the SDK, whose executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final List<GraphRequest> batch = new ArrayList<>(requests);
        final List<Callback> batchCallbacks = new ArrayList<>(callbacks);
        new Handler(Looper.getMainLooper()).post(() -> {
            List<GraphResponse> responses = new ArrayList<>();
            for (GraphRequest request : batch) {
                responses.add(FacebookStandIn.answer(request));
            }
            for (int i = 0; i < batch.size(); i++) {
                batch.get(i).complete(responses.get(i));
            }
            for (Callback callback : batchCallbacks) {
                callback.onBatchCompleted(this);
            }
        });
    }
}
