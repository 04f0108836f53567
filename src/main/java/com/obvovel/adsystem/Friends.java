/*
 * Keeps the player's user ids and a pending progress blob, and runs three server requests: friend
 * invites, friend progress lookups and a challenger list. Each request method takes the next task
 * id and queues a Runnable with Communicator().PushTask. That Runnable sends a JSON command
 * through Connection().SyncRequest and posts the result or failure to the listener with
 * GetAdSystem().AddCallback, tagged with the task id. Progress upload rides on the Module refresh
 * cycle instead: BuildRefreshQuery moves the stored blob into the query, and Refresh or
 * RefreshFailed settle it for the matching task id.
 */
package com.obvovel.adsystem;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class Friends extends Module {
    /**
     * Each pair of callbacks reports the result or the failure of one task id returned by
     * InviteFriends, RequestFriendsProgress or GetChallengers.
     */
    @Keep
    public interface IFriends {
        void OnFriendsProgressReceived(int taskId, Map<String, byte[]> data);

        void OnFriendsProgressFailed(int taskId);

        void OnFriendsChallengersReceived(int taskId, String[] ids);

        void OnFriendsChallengersFailed(int taskId);

        void OnFriendsInviteResponseReceived(int taskId, Map<String, EInviteStatus> results);

        void OnFriendsInviteFailed(int taskId);
    }

    /**
     * asInt gives the fixed code set in each constant, from 0 for OK up to 4 for UNKNOWN_ERROR.
     */
    @Keep
    public enum EInviteStatus {
        OK(0),
        ALREADY_INVITED(1),
        SELF(2),
        DUPLICATE(3),
        UNKNOWN_ERROR(4),
        ;

        private final int value;

        EInviteStatus(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }
    }

    private static final String TAG = "AdSystem: Friends";
    /**
     * UNKNOWN_ERROR has no string here and is the fallback for any status value not in this map.
     */
    private static final HashMap<String, EInviteStatus> inviteStates = new HashMap<>();
    static {
        inviteStates.put("ok", EInviteStatus.OK);
        inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
        inviteStates.put("self", EInviteStatus.SELF);
        inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
    }

    /**
     * Largest number of ids sent in one progress request; RequestFriendsProgress splits longer
     * lists into slices of this size.
     */
    public static final int MAX_FRIENDS = 50;
    final IFriends listener;

    /**
     * A missing key means that slot is not logged in; BuildRefreshQuery sends every stored id.
     */
    private final SparseArray<String> userIds;
    /**
     * progress holds the newest unsent blob from SetProgress; updatingProgress holds the blob sent
     * with refresh task updatingProgressId, and an id of 0 means no upload is in flight.
     */
    private byte[] progress;
    private byte[] updatingProgress;
    private int updatingProgressId;

    /**
     * Incremented before use, so the first task id is 1 and 0 can mean that no task was started.
     */
    private int nextTaskId;

    @Keep
    public Friends(final Communicator communicator, final IFriends listener) {
        super(communicator, "Friends");
        this.listener = listener;

        userIds = new SparseArray<>();
        progress = null;
        updatingProgress = null;
        updatingProgressId = 0;

        nextTaskId = 0;

        PostInit();
    }

    @Keep
    public synchronized void SetId(int facebookId, String userId) {
        userIds.put(facebookId, userId);
    }

    @Keep
    public synchronized void UnsetId(int facebookId) {
        userIds.remove(facebookId);
    }

    /**
     * Returns 0 without queuing anything when no user id is stored for facebookId. Otherwise it
     * returns a new task id at once, and the queued task sends the targets and the points type,
     * which is sent as a string.
     */
    @Keep
    public int InviteFriends(int facebookId, final String[] ids, final int pointsType) {
        final String id = userIds.get(facebookId);
        if (id == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.e(TAG, "Cannot invite friends: not logged in.");
            return 0;
        }

        final int taskId = ++nextTaskId;

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();

                    data.put("cm", "invite");
                    data.put("fbid", id);
                    data.put("fbtarget", new JSONArray(Arrays.asList(ids)));
                    data.put("ptype", pointsType + "");

                    String answer = Connection().SyncRequest(new Request.Data(data));

                    if (answer == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.OnFriendsInviteFailed(taskId);
                            }
                        });

                        return;
                    }

                    JSONObject json = Utils.JSONParse(answer);
                    JSONObject status = (json != null ? json.optJSONObject("Status") : null);

                    // A reply that does not parse or has no "Status" object is handled like no
                    // reply at all.
                    if (status == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.OnFriendsInviteFailed(taskId);
                            }
                        });

                        return;
                    }

                    Iterator<String> i = status.keys();
                    final Map<String, EInviteStatus> responseData = new HashMap<>();

                    // For example {"a":"ok","b":"banned"} yields a to OK and b to UNKNOWN_ERROR,
                    // since "banned" is not in inviteStates.
                    while (i.hasNext()) {
                        String key = i.next();
                        String result = status.optString(key);
                        EInviteStatus es = inviteStates.get(result);
                        if (es == null) es = EInviteStatus.UNKNOWN_ERROR;

                        responseData.put(key, es);
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.OnFriendsInviteResponseReceived(taskId, responseData);
                        }
                    });
                } catch (Throwable t) {
                    // An exception here is only logged at DETAILED level; no listener callback is
                    // posted for the task.
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                        Log.d(TAG, "Exception while performing task!");
                        t.printStackTrace();
                    }
                }
            }
        }, 0);

        return taskId;
    }

    /**
     * Stores the array reference for the next refresh query; a second call before then replaces
     * it.
     */
    @Keep
    public void SetProgress(byte[] progress) {
        this.progress = progress;
    }

    /**
     * Returns a new task id at once; the task merges the replies for every slice into one map of
     * id to decoded bytes and delivers it once, after the last slice.
     */
    @Keep
    public int RequestFriendsProgress(final String[] friendIds) {
        final int taskId = ++nextTaskId;

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final Map<String, byte[]> friendsProgress = new HashMap<>();

                int i = 0;

                // Friends are requested in batches of at most MAX_FRIENDS
                while (i < friendIds.length) {
                    // For 120 ids the slices are [0,50), [50,100) and [100,120), so three
                    // requests; an empty array skips the loop and yields an empty map.
                    int to = Math.min(i + MAX_FRIENDS, friendIds.length);
                    String[] friends = Arrays.copyOfRange(friendIds, i, to);
                    i += MAX_FRIENDS;

                    JSONObject query = new JSONObject();

                    Utils.JSONPut(query, "cm", "fp");
                    Utils.JSONPut(query, "fbtarget", new JSONArray(Arrays.asList(friends)));

                    String answer = Connection().SyncRequest(new Request.Data(query));

                    // A missing or unparsable reply for any slice ends the whole task with
                    // OnFriendsProgressFailed, dropping entries from earlier slices.
                    if (answer == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.OnFriendsProgressFailed(taskId);
                            }
                        });

                        return;
                    }

                    JSONObject json = Utils.JSONParse(answer);

                    if (json == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.OnFriendsProgressFailed(taskId);
                            }
                        });

                        return;
                    }

                    // A value that fails to decode is stored as an empty array, and a key repeated
                    // in a later slice overwrites the earlier entry.
                    Iterator<String> keyIterator = json.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        byte[] progress;
                        try {
                            progress = Base64.decode(json.optString(key));
                        } catch (Base64DecoderException e) {
                            progress = new byte[0];
                        }
                        friendsProgress.put(key, progress);
                    }
                }

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnFriendsProgressReceived(taskId, friendsProgress);
                    }
                });
            }
        }, 0);

        return taskId;
    }

    /**
     * Reads only the id stored under key 0, so it returns 0 without a request unless SetId was
     * called with 0. The reply must parse as a JSON array, and its entries are read with
     * optString.
     */
    @Keep
    public int GetChallengers() {
        final String id = userIds.get(0);
        if (id == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.e(TAG, "Cannot get challengers: not logged in.");
            return 0;
        }

        final int taskId = ++nextTaskId;

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                JSONObject query = new JSONObject();

                Utils.JSONPut(query, "cm", "pl");
                Utils.JSONPut(query, "fbid", id);

                String answer = Connection().SyncRequest(new Request.Data(query));

                if (answer == null) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.OnFriendsChallengersFailed(taskId);
                        }
                    });

                    return;
                }

                JSONArray friends = Utils.JSONParseArray(answer);

                if (friends == null) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.OnFriendsChallengersFailed(taskId);
                        }
                    });

                    return;
                }

                List<String> friendIds = new ArrayList<>();

                for (int i = 0; i < friends.length(); ++i) {
                    friendIds.add(friends.optString(i));
                }

                final String[] result = friendIds.toArray( new String[friendIds.size()] );

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnFriendsChallengersReceived(taskId, result);
                    }
                });
            }
        }, 0);

        return taskId;
    }

    /**
     * The upload counts as done only for the task that carried it; task id 0 never matches, since
     * 0 marks no upload in flight.
     */
    @Override
    protected void Refresh(int taskId, JSONObject data) {
        synchronized (this) {
            if (taskId == 0 || taskId != updatingProgressId) return;
            updatingProgress = null;
            updatingProgressId = 0;
        }
    }

    /**
     * The sent blob is put back so the next query resends it, unless SetProgress stored a newer
     * blob meanwhile, which then wins.
     */
    @Override
    protected void RefreshFailed(int taskId) {
        synchronized (this) {
            if (taskId != updatingProgressId) return;

            if (progress == null) progress = updatingProgress;

            updatingProgress = null;
            updatingProgressId = 0;
        }
    }

    /**
     * Adds the user ids and, when an upload can start, the Base64 progress blob to the query and
     * returns the same object.
     */
    @Override
    protected JSONObject BuildRefreshQuery(int taskId, JSONObject query, boolean testMode) {
        byte[] progressToSave;

        synchronized (this) {
            // An upload starts only when none is in flight, a blob is waiting and at least one id
            // is known; moving the blob out of progress keeps SetProgress calls made during the
            // upload for a later query.
            if (updatingProgress == null && progress != null && userIds.size() > 0) {
                progressToSave = updatingProgress = progress;
                progress = null;
                updatingProgressId = taskId;
            } else {
                progressToSave = null;
            }
        }

        // One id is sent as a string and several as an array. With no ids, "fbid" is left out.
        // The ids are read under the lock that SetId and UnsetId take on the app thread.
        synchronized (this) {
            if (userIds.size() == 1) {
                Utils.JSONPut(query, "fbid", userIds.valueAt(0));
            } else if (userIds.size() > 1) {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < userIds.size(); ++i) {
                    ids.put(userIds.valueAt(i));
                }
                Utils.JSONPut(query, "fbid", ids);
            }
        }

        // Encodes the local copy outside the lock, so later field changes do not affect this
        // query.
        if (progressToSave != null) Utils.JSONPut(query, "progress", Base64.encode(progressToSave));

        return query;
    }
}
