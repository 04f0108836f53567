/*
 * Delivers server-granted point rewards to the app and reports back which ones it accepted.
 * Refresh takes the response's rewards array and, guarded by a lock, lets only one batch be in
 * flight at a time. The consuming flag is set when a batch starts and is cleared by the request
 * listener once the consume request ends. The batch runs as a queued callback that asks the app
 * listener about each reward, then sends the accepted ones back in a consume request.
 */
package com.obvovel.adsystem;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Points extends Module {

    private final static String TAG = "AdSystem: Points";

    public static final int POINTS_DEFAULT = 0;
    public static final int POINTS_PREMIUM = 1;

    @Keep
    public interface IPoints {
        boolean OnPointsReceived(String currency, int amount, int type);
    }

    final IPoints listener;
    private final Object lock = new Object();
    /**
     * True from the moment a batch is accepted until its consume request is validated, rejected or
     * abandoned. Reads and resets go through lock.
     */
    private boolean consuming = false;
    /**
     * Number of resends left for a failed or canceled consume request; at 0 the batch is given up.
     */
    private int retryCount = 0;
    /**
     * Body of the pending consume request, kept so a scheduled resend sends the same data.
     */
    private JSONObject consume = null;

    @Keep
    public Points(Communicator communicator, IPoints listener) {
        super(communicator, "Points");
        this.listener = listener;

        PostInit();
    }

    @Override
    protected void Refresh(int refId, JSONObject response) {
        final JSONArray rewards = response.optJSONArray("rewards");

        synchronized (lock) {
            // Rewards that arrive while a batch is still being consumed are dropped, not queued.
            if (consuming)
                return;

            // An absent or empty array leaves consuming false, so no request is sent.
            if (rewards == null || rewards.length() == 0)
                return;

            consuming = true;
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                JSONArray acceptedRewards = new JSONArray();

                // Example: rewards gold with count 5 and gems with count 0, both accepted by the
                // listener, yield only the gold entry, because entries with amount 0 are left out.
                // A missing count defaults to 0 and a missing type to POINTS_DEFAULT.
                for (int i = 0; i < rewards.length(); ++i) {
                    JSONObject reward = rewards.optJSONObject(i);
                    String currency = reward.optString("name");
                    int amount = Utils.OptIntFormJson(reward, "count", 0);
                    int type = Utils.OptIntFormJson(reward, "type", Points.POINTS_DEFAULT);
                    // A null listener or a false return counts as a refusal. The amount is zeroed
                    // so the reward is not reported as consumed.
                    if (listener == null || !listener.OnPointsReceived(currency, amount, type)) {
                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                            Log.w(TAG, "Points wasn't consumed!");
                        }
                        amount = 0;
                    }
                    if (amount > 0) {
                        acceptedRewards.put(reward);
                    }
                }

                // The request is sent even when no reward was accepted; the consume array is then
                // empty.
                consume = new JSONObject();
                try {
                    consume.put("consume", acceptedRewards);
                } catch (JSONException e) {
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.e(TAG, "Exception while building points' consume request!");
                    }
                }

                Request.Data data = new Request.Data(consume);
                Connection().RequestStartWithListener(data, requestListener);
            }
        });
    }

    private final Request.Listener requestListener = new Request.Listener() {
        @Override
        protected void OnRequestFailed(Error error) {
            // With no resends left the batch is abandoned and consuming is cleared, so the next
            // Refresh can start a new batch.
            if (retryCount == 0) {
                synchronized (lock) {
                    consuming = false;
                    consume = null;
                }
                return;
            }

            // Otherwise the same consume body is resent 30000 ms (30 seconds) later, using up one
            // resend.
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    --retryCount;
                    Assert.assertNotNull(consume);

                    Request.Data data = new Request.Data(consume);
                    Connection().RequestStartWithListener(data, requestListener);
                }
            }, 30000L);
        }

        @Override
        protected void OnRequestCanceled() {
            // A canceled request follows the same rule as a failed one.
            if (retryCount == 0) {
                synchronized (lock) {
                    consuming = false;
                    consume = null;
                }
                return;
            }

            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    --retryCount;
                    Assert.assertNotNull(consume);

                    Request.Data data = new Request.Data(consume);
                    Connection().RequestStartWithListener(data, requestListener);
                }
            }, 30000L);
        }

        @Override
        protected void OnResponseValidated(String response) {
            // Any server answer, valid or not, ends the batch without resending.
            synchronized (lock) {
                consuming = false;
                consume = null;
            }
        }

        @Override
        protected void OnResponseValidationFailed(Pair<String, String> responseError) {
            synchronized (lock) {
                consuming = false;
                consume = null;
            }
        }
    };
}
