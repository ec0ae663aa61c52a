package com.ixririx.ipjh.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of WebService.sendRequest: {"status":"Success","data":...} is a success; any other
 * status is a failure whose data (the error code) becomes the message.
 */
public class Result {
    private boolean success;
    private String message = "";
    private Object data;

    /** Reads the server's JSON body; a body that is not JSON throws. */
    public void parseResponse(String body, String action) throws JSONException {
        JSONObject json = new JSONObject(body);
        success = "Success".equalsIgnoreCase(json.optString("status"));
        data = json.opt("data");
        if (!success) {
            message = data == null ? json.optString("status") : String.valueOf(data);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /** The data as an array (a single object wrapped in one); null when data is neither. */
    public JSONArray getDataArray() {
        if (data instanceof JSONArray) return (JSONArray) data;
        if (data instanceof JSONObject) return new JSONArray().put(data);
        return null;
    }

    /** The data as an object (of an array, its first element); null when there is none. */
    public JSONObject getDataObject() {
        if (data instanceof JSONObject) return (JSONObject) data;
        if (data instanceof JSONArray) return ((JSONArray) data).optJSONObject(0);
        return null;
    }

    public JSONObject getData() {
        return getDataObject();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorFromStatusCode(int statusCode) {
        success = false;
        if (statusCode == 404) {
            message = "Requested resource not found";
        } else if (statusCode == 500) {
            message = "Something went wrong at server end";
        } else {
            message = "Error(" + statusCode + ") : Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]";
        }
    }

    /** The server refused the token. */
    public boolean isInvalidSession() {
        return !success && ("INVALID_TOKEN".equalsIgnoreCase(message) || "INVALID_SESSION".equalsIgnoreCase(message));
    }
}
