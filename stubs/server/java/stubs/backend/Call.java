// Stand-in for the estate backend, which can't be had here: one request as an action handler sees
// it (the parameters the app sent, its files or JSON body) and the session its sToken names.
package stubs.backend;

import org.json.JSONObject;

import java.util.Map;

public final class Call {

    /** A file part of a multipart body; its bytes are also kept in the store under fileName. */
    public static final class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public final String path;
    public final String method;
    public final Map<String, String> params;
    public final Map<String, Upload> files;
    /** The JSON body of a PUT (a JSONObject or JSONArray), else null. */
    public final Object json;
    public final Store store;
    /** The host:port the app addressed (its Host header): served files are linked under it. */
    String host = "";

    Call(String path, String method, Map<String, String> params, Map<String, Upload> files, Object json, Store store) {
        this.path = path;
        this.method = method;
        this.params = params;
        this.files = files;
        this.json = json;
        this.store = store;
    }

    /** The absolute link of a file served under /uploads/ (path "uploads/..."), with the given scheme. */
    public String link(String scheme, String path) {
        return scheme + "://" + host + "/" + path;
    }

    public String action() {
        return param("sAction");
    }

    /** The parameter, or "" when the app did not send it. */
    public String param(String key) {
        String value = params.get(key);
        return value == null ? "" : value.trim();
    }

    /** The parameter, or a failure with the given code when it is missing or empty. */
    public String require(String key, String failure) throws Dispatch.Fail {
        String value = param(key);
        if (value.isEmpty()) {
            throw new Dispatch.Fail(failure);
        }
        return value;
    }

    /** The active session of sToken, else the INVALID_TOKEN failure. */
    public JSONObject session() throws Dispatch.Fail {
        JSONObject session = store.find("session", "token", param("sToken"));
        if (param("sToken").isEmpty() || session == null || !"Active".equals(session.optString("status"))) {
            throw new Dispatch.Fail(Dispatch.INVALID_TOKEN);
        }
        return session;
    }

    /** The user of the session. */
    public JSONObject user() throws Dispatch.Fail {
        return store.find("user", "userId", session().optString("userId"));
    }

    /**
     * The profile the request is about: iProfileId when sent (it must be one of the session
     * user's), else the profile chosen at login or by setSelectedLogin.
     */
    public JSONObject profile() throws Dispatch.Fail {
        JSONObject session = session();
        String id = param("iProfileId");
        if (id.isEmpty() || "null".equals(id)) {
            id = session.optString("profileId");
        }
        JSONObject profile = store.find("profile", "profileId", id);
        if (profile == null || !profile.optString("userId").equals(session.optString("userId"))) {
            throw new Dispatch.Fail(Dispatch.NOT_BELONGS, "iProfileId " + id);
        }
        return profile;
    }
}
