/*
 * Holds one FAQ question and its answer, read from a JSON object.
 */
package com.ixririx.ipjh.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectFaq implements Serializable {
    private static final String logTag = ProjectFaq.class.getSimpleName();
    private String question;
    private String answer;

    /**
     * Each key has its own try block, so a missing key becomes an empty string without losing the
     * other key, and the getters never return null.
     */
    public ProjectFaq(JSONObject json) {
        try {
            question = json.getString("question");
        } catch (JSONException e) {
            e.printStackTrace();
            question = "";
        }

        try {
            answer = json.getString("answer");
        } catch (JSONException e) {
            e.printStackTrace();
            answer = "";
        }
    }

    public String getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }
}
