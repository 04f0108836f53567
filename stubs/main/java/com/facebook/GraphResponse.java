// Stand-in for the Facebook SDK's GraphResponse (stubs/, not the real SDK): FacebookStandIn's
// answer to one Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    /** Null on success. */
    public FacebookRequestError getError() {
        return error;
    }

    /** Null on error. */
    public JSONObject getJSONObject() {
        return json;
    }
}
