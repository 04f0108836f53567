// Stand-in for the game wall command of the ad system's back end, for tests: it adds "appsWall"
// to a BackendServer, answering each query with the list of games the test gave for the query's
// "market" (an empty list for a market it was given nothing for).
package com.obvovel.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppsWallStandIn {
    private final Map<String, JSONArray> games = new ConcurrentHashMap<>();

    public AppsWallStandIn(BackendServer server) {
        server.commands.put("appsWall", this::appsWall);
    }

    /** The games of a market: objects with AppID, Name, Desc, Link, Icon (an address) and h (the version). */
    public void setGames(String market, JSONArray list) {
        games.put(market, list);
    }

    private Object appsWall(JSONObject query) {
        return games.getOrDefault(query.optString("market"), new JSONArray());
    }
}
