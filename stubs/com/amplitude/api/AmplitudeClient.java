/*
 * Stand-in for Amplitude's client (com.amplitude.api.AmplitudeClient). It keeps every event and
 * identify it logs in `events`, each with its properties, the user id and device id of the moment
 * and its time, where callers and tests read them back; Amplitude's servers are not part of this
 * host, so nothing is uploaded. The device id is made at the first initialize and, like the user
 * id, kept in the app's preferences across launches. Nothing is logged before initialize.
 */
package com.amplitude.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmplitudeClient {
    private static final String TAG = "com.amplitude.api.AmplitudeClient";

    /** One logged event or identify. */
    public static final class Event {
        public final String eventType, userId, deviceId;
        public final JSONObject eventProperties, apiProperties, userProperties, groups, groupProperties;
        public final long timestamp;
        public final boolean outOfSession;

        Event(AmplitudeClient client, String eventType, JSONObject eventProperties, JSONObject apiProperties,
              JSONObject userProperties, JSONObject groups, JSONObject groupProperties, long timestamp,
              boolean outOfSession) {
            this.eventType = eventType;
            this.userId = client.userId;
            this.deviceId = client.deviceId;
            this.eventProperties = copy(eventProperties);
            this.apiProperties = copy(apiProperties);
            this.userProperties = copy(userProperties);
            this.groups = copy(groups);
            this.groupProperties = copy(groupProperties);
            this.timestamp = timestamp;
            this.outOfSession = outOfSession;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public String userId;
    public String deviceId;
    private Context context;
    private String apiKey;

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        if (context == null) {
            AmplitudeLog.instance.e(TAG, "Argument context cannot be null in initialize()");
        } else if (TextUtils.isEmpty(apiKey)) {
            AmplitudeLog.instance.e(TAG, "Argument apiKey cannot be null or blank in initialize()");
        } else if (this.context == null) {
            this.context = context.getApplicationContext();
            this.apiKey = apiKey;
            SharedPreferences prefs = prefs();
            deviceId = prefs.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID() + "R";
                prefs.edit().putString("device_id", deviceId).apply();
            }
            userId = prefs.getString("user_id", null);
        }
        return this;
    }

    public boolean contextAndApiKeySet(String methodName) {
        if (context == null || TextUtils.isEmpty(apiKey)) {
            AmplitudeLog.instance.e(TAG, "context and apiKey must be set by initialize() before calling " + methodName);
            return false;
        }
        return true;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        if (context != null)
            prefs().edit().putString("user_id", userId).apply();
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        if (TextUtils.isEmpty(eventType))
            AmplitudeLog.instance.e(TAG, "Argument eventType cannot be null or blank in logEvent()");
        else if (contextAndApiKeySet("logEvent()"))
            logEventAsync(eventType, eventProperties, null, null, null, null, System.currentTimeMillis(), false);
    }

    /** Each key of the object becomes a "$set" operation of one identify. */
    public void setUserProperties(JSONObject userProperties) {
        if (userProperties == null || userProperties.length() == 0)
            return;
        Identify identify = new Identify();
        for (Iterator<String> keys = userProperties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            identify.addToUserProperties("$set", key, userProperties.opt(key));
        }
        identify(identify);
    }

    public void identify(Identify identify) {
        if (identify != null && identify.userPropertiesOperations.length() > 0 && contextAndApiKeySet("identify()"))
            logEventAsync("$identify", null, null, identify.userPropertiesOperations, null, null,
                    System.currentTimeMillis(), false);
    }

    public void logRevenueV2(Revenue revenue) {
        if (!contextAndApiKeySet("logRevenueV2()") || revenue == null || !revenue.isValidRevenue())
            return;
        try {
            logEventAsync("revenue_amount", revenue.toJSONObject(), null, null, null, null,
                    System.currentTimeMillis(), false);
        } catch (JSONException e) {
            AmplitudeLog.instance.e(TAG, e.toString());
        }
    }

    /** Keeps the event and answers its number in this process. */
    public long logEventAsync(String eventType, JSONObject eventProperties, JSONObject apiProperties,
                              JSONObject userProperties, JSONObject groups, JSONObject groupProperties,
                              long timestamp, boolean outOfSession) {
        synchronized (events) {
            // The event is stored on the caller's thread before this returns, unlike Amplitude,
            // which hands it to a background thread for storing and upload.
            events.add(new Event(this, eventType, eventProperties, apiProperties, userProperties, groups,
                    groupProperties, timestamp, outOfSession));
            return events.size();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.amplitude.api", Context.MODE_PRIVATE);
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
