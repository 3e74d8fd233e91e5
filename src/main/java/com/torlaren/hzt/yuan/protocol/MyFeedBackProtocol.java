/*
 * Builds the feedback body once when created, and posts it on execute without reading the answer.
 */
package com.torlaren.hzt.yuan.protocol;

import com.torlaren.hzt.yuan.exception.HztException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback, with the optional email and phone, to the server.
 */
public class MyFeedBackProtocol extends AbstractProtocol {
    private final JSONObject body;

    private MyFeedBackProtocol(JSONObject body) {
        this.body = body;
    }

    public static MyFeedBackProtocol feedback(String content, String email, String phone) {
        try {
            // org.json's put with a null value leaves the key out, so a null email or phone is not
            // sent.
            return new MyFeedBackProtocol(new JSONObject().put("content", content)
                    .put("email", email).put("phone", phone));
        } catch (JSONException e) {
            // The checked exception is wrapped so the factory needs no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void execute() throws HztException {
        request("POST", "1/feedback", body);
    }
}
