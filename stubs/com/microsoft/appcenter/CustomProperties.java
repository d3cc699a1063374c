/*
 * Stand-in for App Center's custom properties (App Center's Android SDK): keys and the values
 * given for them, in the order set.
 */
package com.microsoft.appcenter;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomProperties {
    public final Map<String, Object> properties = new LinkedHashMap<>();

    public CustomProperties set(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public CustomProperties set(String key, Number value) {
        properties.put(key, value);
        return this;
    }

    public CustomProperties set(String key, boolean value) {
        properties.put(key, value);
        return this;
    }
}
