/*
 * Connects the Singular analytics SDK to the app's service lifecycle. init initializes the SDK
 * against ActivityLocator.activity, registers an instance with ServicesManager, and resumes it
 * once. The static trackEvent and trackRevenue forward events to the SDK, and onPause and onResume
 * pause or resume the shared Singular.controller. Every method except init works through Singular,
 * so init is expected to run first. Runtime errors from the SDK are passed to
 * Singular.logRuntimeError rather than thrown.
 */
package com.gallador.singular;

import android.util.Log;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;

import net.singular.sdk.Controller;
import net.singular.sdk.Controller$3;
import net.singular.sdk.PostableWorker;
import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularService extends Service {
	public static String LOG_TAG = SingularService.class.getCanonicalName();
	
	/**
	 * Initializes the SDK with the activity and outputToDeveloper, registers this service, then
	 * calls onResume once directly. That call resumes the controller only if the SDK reports itself
	 * initialized.
	 */
	public static void init(boolean outputToDeveloper) {
		Singular.initialize(ActivityLocator.activity, outputToDeveloper);
		SingularService s = new SingularService();
		ServicesManager.instance.addService(s);
		s.onResume();
	}
	
	public static void trackEvent(String eventName, String attributes) {
		try {
			// Parsing happens before the null check on eventName, so a malformed attributes string
			// is logged here even when eventName is null.
			JSONObject jsonObject = new JSONObject (attributes);
			if (eventName != null) {
				try {
					try {
			            JSONObject eventDataJSON = Singular.controller.initEvent (eventName, null, null, null, null, null, false);

			            // The attributes are nested under event_properties instead of being merged
			            // into the event's top-level fields.
			            eventDataJSON.put ("event_properties", jsonObject);

			            Singular.trackEventJSON (eventDataJSON);
					} catch (JSONException je) {
			            Singular.controller.getLogger ().addToLogKeeper ("e", "singular_sdk", "Invalid event attributes", null);
					}
				} catch(RuntimeException re) {
					Singular.logRuntimeError (re, "trackEvent()");
				}
			}
		}
		catch (Exception e) {
			 Log.e (LOG_TAG, "Malformed JSON String in Singular properties");
		}
	}
	
	public static void trackRevenue(String productId, float revenue, String currency) {
		try {
			// Widening to double keeps the float's binary value, so 0.99f arrives as about
			// 0.9900000095. The quantity argument of 1 records each call as a single unit.
			double price = revenue;
			Singular.trackRevenue (productId, 1, price, currency, null, null);
		} catch(RuntimeException re) {
			Singular.logRuntimeError (re, "trackRevenue()");
		}
	}
	
	@Override
    public void onPause() {
		try {
            if (Singular.checkInitialized ("onPause()"))
            {
                Controller controller = Singular.controller;
                // The controller is flagged as paused before the save task is posted.
                controller.isPaused = true;
                if (controller.log.outputToDeveloper)
                    Log.i ("singular_sdk", "onPause() called");
                PostableWorker saverPostable = controller.saverPostable;
                // Even with a zero delay, the Controller$3 task is queued on the saver worker's
                // handler, so it runs later on that handler's thread rather than inside onPause.
                saverPostable.my_handler.postDelayed (new Controller$3 (controller), 0L);
            }

        } catch (RuntimeException re) {
            Singular.logRuntimeError (re, "onPause()");
        }
	}
	
	@Override
	public void onResume() {
		try {
            if (Singular.checkInitialized ("onResume()"))
            {
                Controller controller = Singular.controller;
                controller.onResume ();
            }

        } catch (RuntimeException re) {
            Singular.logRuntimeError (re, "onResume()");
        }
	}
}
