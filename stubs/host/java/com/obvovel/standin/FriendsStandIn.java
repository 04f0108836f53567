// Stand-in for the friends commands of the ad system's back end, for tests: it adds "invite",
// "fp" and "pl" to a BackendServer and keeps in memory the invites it is sent and the progress
// that players send with their "ss" queries ("progress" with "fbid", one id or several).
package com.obvovel.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FriendsStandIn {
    /** Targets each player invited, in order. */
    private final Map<String, List<String>> invites = new LinkedHashMap<>();
    /** The last progress (Base64, as sent) of each player. */
    private final Map<String, String> progress = new HashMap<>();

    public FriendsStandIn(BackendServer server) {
        BackendServer.Command ss = server.commands.get("ss");
        server.commands.put("ss", query -> {
            keepProgress(query);
            return ss.answer(query);
        });
        server.commands.put("invite", this::invite);
        server.commands.put("fp", this::friendsProgress);
        server.commands.put("pl", this::inviters);
    }

    private synchronized void keepProgress(JSONObject query) {
        if (!query.has("progress"))
            return;
        JSONArray ids = query.optJSONArray("fbid");
        if (ids == null)
            ids = new JSONArray().put(query.optString("fbid"));
        for (int i = 0; i < ids.length(); i++)
            progress.put(ids.optString(i), query.optString("progress"));
    }

    /** {"Status": {target: "ok" | "invited" (by this player before) | "self" | "duplicate" (named twice in this request)}}. */
    private synchronized Object invite(JSONObject query) throws Exception {
        String player = query.getString("fbid");
        JSONArray targets = query.getJSONArray("fbtarget");
        List<String> named = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++)
            named.add(targets.getString(i));
        List<String> invited = invites.computeIfAbsent(player, p -> new ArrayList<>());
        JSONObject status = new JSONObject();
        for (String target : named) {
            if (named.indexOf(target) != named.lastIndexOf(target))
                status.put(target, "duplicate");
            else if (target.equals(player))
                status.put(target, "self");
            else if (invited.contains(target))
                status.put(target, "invited");
            else {
                invited.add(target);
                status.put(target, "ok");
            }
        }
        return new JSONObject().put("Status", status);
    }

    /** {friend: progress} for each asked friend with stored progress. */
    private synchronized Object friendsProgress(JSONObject query) throws Exception {
        JSONArray friends = query.getJSONArray("fbtarget");
        JSONObject answer = new JSONObject();
        for (int i = 0; i < friends.length(); i++)
            if (progress.containsKey(friends.getString(i)))
                answer.put(friends.getString(i), progress.get(friends.getString(i)));
        return answer;
    }

    /** The players who invited "fbid". */
    private synchronized Object inviters(JSONObject query) throws Exception {
        String player = query.getString("fbid");
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, List<String>> entry : invites.entrySet())
            if (entry.getValue().contains(player))
                answer.put(entry.getKey());
        return answer;
    }
}
