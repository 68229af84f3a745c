// Stand-in replacement for the maker's separate library class com.rd.net.JSONObjectEx: a JSONObject
// parsed from a server reply.
package com.rd.net;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectEx extends JSONObject {

    public JSONObjectEx(String json) throws JSONException {
        super(json);
    }
}
