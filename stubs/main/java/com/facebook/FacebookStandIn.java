// Stand-in for the Facebook service behind the SDK (stubs/, not the real SDK): the in-memory graph
// (users, first names, friends, app requests), the user signed in on the device, the current
// session, the app's activation and the logged purchases, with the hooks tests use to fill and
// read them.
package com.facebook;

import android.app.Application;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookStandIn {
    /** A purchase as AppEventsLogger.logPurchase received it; parameters is a copy, or null. */
    public static final class Purchase {
        public final BigDecimal amount;
        public final Currency currency;
        public final Bundle parameters;

        Purchase(BigDecimal amount, Currency currency, Bundle parameters) {
            this.amount = amount;
            this.currency = currency;
            this.parameters = parameters == null ? null : new Bundle(parameters);
        }
    }

    private static final Map<String, String> firstNames = new LinkedHashMap<>();
    private static final Map<String, List<String>> friends = new HashMap<>();
    /** Each {"id", "message", "data", "from": {"id", "name"}, "to": {"id", "name"}}, keyed in the order sent. */
    private static final TreeMap<Long, JSONObject> appRequests = new TreeMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Application activatedApp = null;
    private static long nextKey = 1;
    private static String signedInUser = null;
    private static boolean failNextRefresh = false;

    private FacebookStandIn() {
    }

    // ---- hooks for tests ----

    /** For tests: empties the graph, activation and purchases, signs out, ends the session, forgets trackers and callback managers. */
    public static void resetForTests() {
        synchronized (FacebookStandIn.class) {
            firstNames.clear();
            friends.clear();
            appRequests.clear();
            purchases.clear();
            activatedApp = null;
            signedInUser = null;
            failNextRefresh = false;
        }
        AccessToken.current = null;
        Profile.current = null;
        Profile.trackers.clear();
        CallbackManagerImpl.created.clear();
    }

    /** For tests: adds a user to the graph, or renames one. */
    public static synchronized void addUser(String userId, String firstName) {
        firstNames.put(userId, firstName);
    }

    /** For tests: makes the users friends of one another. All must have been added first. */
    public static synchronized void addFriends(String userId, String... friendIds) {
        for (String friendId : friendIds) {
            if (!firstNames.containsKey(userId) || !firstNames.containsKey(friendId)) {
                throw new IllegalArgumentException("Add both users first: " + userId + ", " + friendId);
            }
            if (!userId.equals(friendId) && !friendsOf(userId).contains(friendId)) {
                friends.computeIfAbsent(userId, k -> new ArrayList<>()).add(friendId);
                friends.computeIfAbsent(friendId, k -> new ArrayList<>()).add(userId);
            }
        }
    }

    /** For tests: adds the user to the graph; from now on logins sign this user in. */
    public static synchronized void signIn(String userId, String firstName) {
        addUser(userId, firstName);
        signedInUser = userId;
    }

    /** For tests: copies of the app requests the user has received and not deleted, oldest first. */
    public static synchronized List<JSONObject> getAppRequests(String userId) {
        List<JSONObject> received = new ArrayList<>();
        try {
            for (JSONObject request : appRequests.values()) {
                if (userId.equals(request.getJSONObject("to").getString("id"))) {
                    received.add(new JSONObject(request.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return received;
    }

    /** For tests: the purchases logged through AppEventsLogger, oldest first. */
    public static synchronized List<Purchase> getLoggedPurchases() {
        return Collections.unmodifiableList(new ArrayList<>(purchases));
    }

    /** For tests: the application AppEventsLogger.activateApp was last called with, or null. */
    public static synchronized Application getActivatedApp() {
        return activatedApp;
    }

    /** For tests: the next AccessToken.refreshCurrentAccessTokenAsync made with a current token fails. */
    public static synchronized void failNextTokenRefresh() {
        failNextRefresh = true;
    }

    // ---- used by the stand-in's classes in other packages ----

    /** LoginManager: starts a session (token and profile) for the signed-in user; false when nobody is signed in. */
    public static boolean startSession() {
        Profile profile;
        synchronized (FacebookStandIn.class) {
            profile = signedInUser == null ? null : profileOf(signedInUser);
        }
        if (profile == null) {
            return false;
        }
        AccessToken.current = new AccessToken(profile.id);
        Profile.setCurrent(profile);
        return true;
    }

    /** LoginManager.logOut: ends the session. */
    public static void endSession() {
        AccessToken.current = null;
        Profile.setCurrent(null);
    }

    /**
     * GameRequestDialog: sends one app request from the current user to each recipient (to every
     * friend when there are none). Returns the request id, or null with no session or nobody to
     * send to. Throws when a recipient is not a friend.
     */
    public static synchronized String sendAppRequests(List<String> recipients, String message, String data) {
        AccessToken token = AccessToken.current;
        List<String> myFriends = token == null ? Collections.<String>emptyList() : friendsOf(token.getUserId());
        List<String> to = recipients.isEmpty() ? new ArrayList<>(myFriends) : recipients;
        if (token == null || to.isEmpty()) {
            return null;
        }
        String requestId = String.valueOf(nextKey);
        try {
            for (String recipient : to) {
                if (!myFriends.contains(recipient)) {
                    throw new FacebookException("User " + recipient + " is not a friend of " + token.getUserId() + ".");
                }
            }
            for (String recipient : to) {
                appRequests.put(nextKey++, new JSONObject().put("id", requestId + "_" + recipient).put("message", message)
                    .put("data", data).put("from", user(token.getUserId())).put("to", user(recipient)));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return requestId;
    }

    /** AppEventsLogger: keeps the app activation. */
    public static synchronized void activateApp(Application application) {
        activatedApp = application;
    }

    /** AppEventsLogger: keeps a logged purchase. */
    public static synchronized void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        purchases.add(new Purchase(amount, currency, parameters));
    }

    // ---- used by the stand-in's classes in this package ----

    static synchronized boolean takeRefreshFailure() {
        boolean fail = failNextRefresh;
        failNextRefresh = false;
        return fail;
    }

    /** The user's profile from the graph, or null for an unknown user. */
    static synchronized Profile profileOf(String userId) {
        return firstNames.containsKey(userId) ? new Profile(userId, firstNames.get(userId)) : null;
    }

    /** Answers me/friends and me/apprequests (paged by "limit" and the "after" cursor) and app-request deletes. */
    static synchronized GraphResponse answer(GraphRequest request) {
        String me = request.accessToken == null ? null : request.accessToken.getUserId();
        if (me == null || !firstNames.containsKey(me)) {
            return error("An active access token must be used to query information about the current user.");
        }
        try {
            TreeMap<Long, JSONObject> items = new TreeMap<>();
            if (request.delete) {
                for (Map.Entry<Long, JSONObject> entry : appRequests.entrySet()) {
                    JSONObject appRequest = entry.getValue();
                    if (appRequest.getString("id").equals(request.graphPath)
                        && (me.equals(appRequest.getJSONObject("to").getString("id")) || me.equals(appRequest.getJSONObject("from").getString("id")))) {
                        appRequests.remove(entry.getKey());
                        return new GraphResponse(new JSONObject().put("success", true), null);
                    }
                }
                return error("Object with ID '" + request.graphPath + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation");
            } else if (request.graphPath.equals("me/friends")) {
                for (String friendId : friendsOf(me)) {
                    items.put((long) items.size(), new JSONObject().put("id", friendId).put("first_name", firstNames.get(friendId)));
                }
            } else if (request.graphPath.equals("me/apprequests")) {
                for (Map.Entry<Long, JSONObject> entry : appRequests.entrySet()) {
                    if (me.equals(entry.getValue().getJSONObject("to").getString("id"))) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                return error("Unknown path components: /" + request.graphPath);
            }
            return page(items, request.parameters, request.graphPath);
        } catch (JSONException | NumberFormatException e) {
            return error(e.getMessage());
        }
    }

    /**
     * {"data": [at most "limit" (default 25) items after the "after" cursor, with "id" and the
     * requested "fields"], "paging": {"cursors": {"before", "after"}, "next" only when more follow}}.
     */
    private static GraphResponse page(TreeMap<Long, JSONObject> items, Bundle parameters, String path) throws JSONException {
        int limit = Integer.parseInt(parameters.getString("limit", "25"));
        String after = parameters.getString("after");
        String fields = parameters.getString("fields");
        SortedMap<Long, JSONObject> rest = after == null ? items : items.tailMap(Long.parseLong(after) + 1);
        JSONArray data = new JSONArray();
        Long first = null;
        Long last = null;
        for (Map.Entry<Long, JSONObject> entry : rest.entrySet()) {
            if (data.length() >= limit) {
                break;
            }
            first = first == null ? entry.getKey() : first;
            last = entry.getKey();
            JSONObject item = entry.getValue();
            data.put(fields == null ? new JSONObject(item.toString()) : new JSONObject(item, ("id," + fields).split(",")));
        }
        JSONObject json = new JSONObject().put("data", data);
        if (last != null) {
            JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", first.toString()).put("after", last.toString()));
            if (rest.size() > data.length()) {
                // "next" is only the path with limit and after, unlike the Graph API, which gives
                // a full URL; only the cursor value matches what a caller would get there.
                paging.put("next", path + "?limit=" + limit + "&after=" + last);
            }
            json.put("paging", paging);
        }
        return new GraphResponse(json, null);
    }

    private static JSONObject user(String userId) throws JSONException {
        return new JSONObject().put("id", userId).put("name", firstNames.get(userId));
    }

    private static List<String> friendsOf(String userId) {
        List<String> list = friends.get(userId);
        return list == null ? Collections.<String>emptyList() : list;
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
