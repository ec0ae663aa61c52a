package com.ixririx.ipjh.utils;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a GET request of WebService.sendRequest, kept in the order they were put.
 */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void putStringParam(String key, String value) {
        put(key, value);
    }

    public void putIntParam(String key, int value) {
        put(key, String.valueOf(value));
    }

    /** The sAction parameter, or "" when none was put. */
    public String getAction() {
        String action = params.get("sAction");
        return action == null ? "" : action;
    }

    /** The base URL with every parameter URL-encoded in its query string. */
    public String buildUrl(String baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
