/*
 * Wraps a JSONObject as a request body with a JSON content type and sends the object's toString as
 * the body. json must be assigned before getBody is called, since getBody dereferences it.
 */
package com.fyber.fairbid.request;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonBody implements RequestBody {

    public JSONObject json;

    public JsonBody(JSONObject json) {
        this.json = json;
    }

    public JsonBody() {}

    @NonNull
    @Override
    public final String getContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public final String getBody() {
        return json.toString();
    }
}
