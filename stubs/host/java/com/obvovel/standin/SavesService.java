// Stand-in for the back end's cloud saves, for tests: the "save" command of BackendServer. It keeps
// each player's newest save in memory (the text the client sent, a new sid, the server time and the
// writer's device id), answers a login (an empty save) with the stored save, and answers a write
// naming a sid that is no longer the newest with the stored save as a conflict, unless the write is
// sent with "conflict":"1". The "ss" answer gains "SV": this server's address, Base64 as the client
// reads it.
package com.obvovel.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SavesService {
    private final Map<String, JSONObject> saves = new HashMap<>();
    private int lastSid = 0;

    public SavesService(BackendServer server) {
        String base = server.base();
        String sv = Base64.getEncoder().encodeToString(base.getBytes(StandardCharsets.UTF_8));
        BackendServer.Command ss = server.commands.get("ss");
        server.commands.put("ss", query -> ((JSONObject) ss.answer(query)).put("SV", new JSONArray().put(sv)));
        server.commands.put("save", this::save);
    }

    private synchronized JSONObject save(JSONObject query) throws Exception {
        String uid = query.getString("uid");
        String text = query.getString("save");
        long now = System.currentTimeMillis() / 1000;
        JSONObject answer = new JSONObject().put("Stamp", now);
        // "sh" is the MD5 hex of the save text as sent.
        String md5 = BackendServer.hex("MD5", text.getBytes(StandardCharsets.UTF_8));
        if (!md5.equals(query.optString("sh")))
            return answer.put("status", "error");
        JSONObject stored = saves.get(uid);
        boolean login = text.isEmpty();
        boolean stale = stored != null && !String.valueOf(stored.getInt("sid")).equals(query.optString("sid"))
                && !"1".equals(query.optString("conflict"));
        if (stored != null && (login || stale)) {
            for (String key : new String[] {"sid", "save", "t", "did"})
                answer.put(key, stored.get(key));
            return answer.put("status", "fail");
        }
        if (login)
            return answer.put("status", "OK");
        JSONObject next = new JSONObject().put("sid", ++lastSid).put("save", text).put("t", now).put("did", query.optString("did"));
        saves.put(uid, next);
        return answer.put("status", "OK").put("sid", next.getInt("sid")).put("t", now);
    }
}
