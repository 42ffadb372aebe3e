// Stand-in for the engine's context of one JavaScript call: the call's JSON arguments in, and its
// callback function(ret, err) out. Only what the module uses is here.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** The JavaScript callback; err is null for success, and delete=false keeps it for more events. */
    public interface Callback {
        void call(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject arguments;
    private final Callback callback;

    public UZModuleContext(JSONObject arguments, Callback callback) {
        this.arguments = arguments;
        this.callback = callback;
    }

    public String optString(String name) {
        return arguments.optString(name);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.call(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.call(ret, err, delete);
    }
}
