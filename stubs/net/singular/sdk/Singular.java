/*
 * Stand-in for Singular's Android SDK entry point (net.singular.sdk.Singular, an older release whose
 * internals the game reaches directly). Plain meanings of what the game calls:
 *  - initialize(context, outputToDeveloper): makes the process's one Controller (`controller`);
 *    the flag says whether the SDK's log also goes to logcat.
 *  - checkInitialized(caller): whether initialize has run; if not, logs that the caller came early.
 *  - trackEventJSON(event): queues an event built by Controller.initEvent.
 *  - trackRevenue(productId, quantity, price, currency, receipt, receiptSignature): queues a
 *    "revenue" event.
 *  - logRuntimeError(error, caller): keeps an error that a call into the SDK raised.
 * Queued events stay in controller.events: Singular's server is not part of this host.
 */
package net.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Singular {
    public static Controller controller;

    public static synchronized void initialize(Context context, boolean outputToDeveloper) {
        if (controller == null)
            controller = new Controller(context.getApplicationContext(), outputToDeveloper);
    }

    public static boolean checkInitialized(String caller) {
        if (controller != null)
            return true;
        Log.e("singular_sdk", caller + " called before Singular.initialize()");
        return false;
    }

    public static void trackEventJSON(JSONObject event) {
        if (checkInitialized("trackEventJSON()"))
            controller.events.add(event);
    }

    public static void trackRevenue(String productId, int quantity, double price, String currency,
                                    String receipt, String receiptSignature) {
        if (!checkInitialized("trackRevenue()"))
            return;
        try {
            JSONObject event = controller.initEvent("revenue", productId, quantity, price, currency, receipt, true);
            if (receiptSignature != null)
                event.put("receipt_signature", receiptSignature);
            trackEventJSON(event);
        } catch (JSONException e) {
            controller.getLogger().addToLogKeeper("e", "singular_sdk", "Invalid revenue", e);
        }
    }

    public static void logRuntimeError(RuntimeException error, String caller) {
        if (controller != null)
            controller.getLogger().addToLogKeeper("e", "singular_sdk", caller + " failed", error);
        else
            Log.e("singular_sdk", caller + " failed", error);
    }
}
