/*
 * Stand-in for Amplitude's Identify (com.amplitude.api.Identify): user property operations
 * ("$set", "$unset", ...) gathered for one identify call, as {operation: {property: value}}.
 */
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify {
    public final JSONObject userPropertiesOperations = new JSONObject();

    public Identify addToUserProperties(String operation, String property, Object value) {
        try {
            JSONObject properties = userPropertiesOperations.optJSONObject(operation);
            if (properties == null)
                userPropertiesOperations.put(operation, properties = new JSONObject());
            properties.put(property, value);
        } catch (JSONException e) {
            AmplitudeLog.instance.e("com.amplitude.api.Identify", e.toString());
        }
        return this;
    }
}
