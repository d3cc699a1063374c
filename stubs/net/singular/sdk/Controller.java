/*
 * Stand-in for Singular's controller (net.singular.sdk.Controller), which the game reaches
 * directly. Plain meanings of its members:
 *  - events: events queued for sending, in order; nothing is sent (Singular's server is not part of
 *    this host). A new controller starts with the queue last saved (see Controller$3).
 *  - isPaused: the app is in the background; onResume clears it and counts the resume.
 *  - log / getLogger(): the SDK's log keeper; outputToDeveloper says whether entries also go to
 *    logcat.
 *  - saverPostable: the worker whose thread saves the queue (savedOnThread: where it last did).
 *  - initEvent(name, productId, quantity, price, currency, receipt, isRevenue): an event's JSON.
 * (No anonymous classes here: the SDK's own Controller$3 is a class of its own in this stand-in.)
 */
package net.singular.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {
    public static final class Logger {
        public boolean outputToDeveloper;
        public final List<String> entries = new CopyOnWriteArrayList<>();

        public void addToLogKeeper(String level, String tag, String message, Throwable error) {
            String entry = level + "/" + tag + ": " + message + (error == null ? "" : " (" + error + ")");
            entries.add(entry);
            if (outputToDeveloper)
                Log.println("e".equals(level) ? Log.ERROR : Log.INFO, tag, entry);
        }
    }

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final Logger log = new Logger();
    public final PostableWorker saverPostable = new PostableWorker("singular_saver");
    public volatile boolean isPaused;
    public volatile int resumes;
    public volatile String savedOnThread;
    private final SharedPreferences prefs;

    Controller(Context context, boolean outputToDeveloper) {
        log.outputToDeveloper = outputToDeveloper;
        prefs = context.getSharedPreferences("singular_sdk", Context.MODE_PRIVATE);
        try {
            JSONArray saved = new JSONArray(prefs.getString("queue", "[]"));
            for (int i = 0; i < saved.length(); i++)
                events.add(saved.getJSONObject(i));
        } catch (JSONException e) {
            log.addToLogKeeper("e", "singular_sdk", "Saved queue unreadable", e);
        }
    }

    public Logger getLogger() {
        return log;
    }

    public void onResume() {
        isPaused = false;
        resumes++;
    }

    public JSONObject initEvent(String name, String productId, Integer quantity, Double price, String currency,
                                String receipt, boolean isRevenue) throws JSONException {
        JSONObject event = new JSONObject().put("name", name).put("time", System.currentTimeMillis());
        if (isRevenue)
            event.put("product_id", productId).put("quantity", quantity).put("price", price)
                    .put("currency", currency).put("receipt", receipt);
        return event;
    }

    void saveQueue() {
        prefs.edit().putString("queue", new JSONArray(events).toString()).commit();
        savedOnThread = Thread.currentThread().getName();
    }
}
