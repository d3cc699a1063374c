/*
 * Schedules and cancels app notifications through AlarmManager. createLocalNotification() packs
 * text, sound, id and metadata into an intent for LocalNotificationPosterService and arms an alarm
 * with it. It also records the request code and message under "intentArray" in the
 * LocalNotifications preferences. cancelAllLocalNotifications() reads that record back to rebuild
 * matching PendingIntents, cancels their alarms and then wipes the record.
 * onAppLaunchedWithNotificationIntent() passes metadata from a launching intent to native code.
 */
package com.gallador.cocoskit.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification
{
	public
	static
	boolean
	supportsLocalNotifications( )
	{
		return true;
	}

	/**
	 * repeatType 0 fires once, 1 daily, 2 weekly and 3 every 30 days. Any other value leaves the
	 * interval at 0 and fires once.
	 */
	public
	static
	void
	createLocalNotification( int identifier, int fireTimeSeconds, int repeatType, String message, String notificationSoundName, String metadataStr )
	{
		int notificationID;
		int postID;

		Context        localContext     = ActivityLocator.activity.getApplicationContext();
		AlarmManager   am               = (AlarmManager) localContext.getSystemService(Context.ALARM_SERVICE);

		// The request code is derived from the message and fire time; the posted ID falls back to it when no identifier (-1) is given.
		notificationID = message.hashCode() ^ fireTimeSeconds;
		postID = (identifier == -1) ? notificationID : identifier;

		Intent notifyIntent = new Intent(localContext, LocalNotificationPosterService.class);
		notifyIntent.putExtra("Title", ((ActivityExt)ActivityLocator.activity).getAppDisplayName());
		notifyIntent.putExtra("Message", message);
		notifyIntent.putExtra("SoundFile", notificationSoundName);
		notifyIntent.putExtra("ID",postID);
		notifyIntent.putExtra("Metadata",metadataStr);

		// The request code identifies the PendingIntent. Example: if a message hash of 5 and a
		// fire time of 3 give request code 6, a later call with the same message and time reuses
		// code 6. FLAG_UPDATE_CURRENT then refreshes its extras, and the new alarm replaces the
		// old one.
		PendingIntent pendingIntent = PendingIntent.getService(localContext, notificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Get a reference to the SharedPreferences file "LocalNotifications" so we can save data into it
		SharedPreferences pref =  ActivityLocator.activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		JSONObject entireJSON = null;
		String oldIntentArray = pref.getString("intentArray", "");
		// An unreadable saved record is replaced by an empty object, so the entries it listed are
		// no longer tracked for cancelling.
		if (oldIntentArray.isEmpty() == false)
		{
			try
			{
				entireJSON = new JSONObject(oldIntentArray);
			}
			catch (JSONException e)
			{
				entireJSON = new JSONObject();
				e.printStackTrace();
			}
		}
		else
		{
			entireJSON = new JSONObject();
		}

		// Build an object to accumulate
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("requestCode", notificationID);
			obj.put("message", message);
			// accumulate() stores the first entry as a plain object and turns the key into an
			// array from the second entry on. A repeated message and time adds a second entry with
			// the same request code.
			entireJSON.accumulate("intentArray", obj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// clear() drops every key in this preferences file before the single intentArray key is
		// written back.
		editor.clear();
		editor.putString("intentArray", entireJSON.toString());
		editor.commit();

		long interval = 0;
		switch (repeatType)
		{
			case 0:
				interval = 0;
				break;
			case 1:
				interval = AlarmManager.INTERVAL_DAY;
				break;
			case 2:
				interval = AlarmManager.INTERVAL_DAY * 7;
				break;
			case 3:
				interval = AlarmManager.INTERVAL_DAY * 30;
				break;
		}

		// The fire time is an absolute wall-clock time in seconds
		if (interval > 0)
		{
			// Inexact repeating lets the system shift delivery, and RTC alarms do not wake a
			// sleeping device; they are delivered when it next wakes. The 1000L factor widens to
			// long, so large second counts do not overflow when converted to milliseconds.
			am.setInexactRepeating(
					AlarmManager.RTC,
					fireTimeSeconds * 1000L,
					interval,
					pendingIntent
			);
		}
		else
		{
			am.set(AlarmManager.RTC, fireTimeSeconds * 1000L, pendingIntent);
		}
	}


	public static final String LOG_TAG = "NOTIFICATIONS_JAVA";

	public static native void didReceiveLocalNotification(String metadata);

	/**
	 * Assumes the intent has extras. A missing NotificationMetadata entry passes null to native
	 * code.
	 */
	public static void onAppLaunchedWithNotificationIntent(Intent intent)
	{
		// We get here via the notification receivers
		Log.d( LOG_TAG, "onAppLaunchedWithNotificationIntent" );

		Bundle extras = intent.getExtras();
		String metadata = extras.getString("NotificationMetadata");
		LocalNotification.didReceiveLocalNotification( metadata );
	}

	/**
	 * Dismisses every notification the app has already posted, then cancels pending alarms. If
	 * nothing is stored, or the record yields no entry, it returns before clearing the
	 * preferences.
	 */
	public
	static
	void
	cancelAllLocalNotifications( )
	{
		Activity activity = ActivityLocator.activity;
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager       alarmManager        = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		notificationManager.cancelAll();

		// Get a reference to the SharedPreferences file "LocalNotifications" to get a listing of all scheduled
		// local notifications
		SharedPreferences pref =  activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE );

		// Clear all local notifications
		String oldIntentArray = pref.getString("intentArray", "");
		if (oldIntentArray.isEmpty() == true)  return;

		JSONObject entireJSON = null;

		try {
			entireJSON = new JSONObject(oldIntentArray);
		} catch (JSONException e) {
			entireJSON = new JSONObject();
			e.printStackTrace();
		}

		JSONArray array = entireJSON.optJSONArray("intentArray");
		if (array == null)
		{
			// accumulate() stores a single entry as a plain object
			JSONObject single = entireJSON.optJSONObject("intentArray");
			if (single == null)
				return;
			array = new JSONArray();
			array.put(single);
		}

		for (int idx=0; idx < array.length(); ++idx)
		{
			int requestCode = array.optJSONObject(idx).optInt("requestCode");
			String message = array.optJSONObject(idx).optString("message");

			Intent notifyIntent = new Intent( ActivityLocator.getAppContext(), LocalNotificationPosterService.class);
			notifyIntent.putExtra("Title", ((ActivityExt)ActivityLocator.activity).getAppDisplayName() );
			notifyIntent.putExtra("Message", requestCode);
			notifyIntent.putExtra("ID", message);

			// PendingIntent matching ignores extras, so only the service class and request code
			// have to agree with those used at scheduling time for cancel() to find the alarm.
			PendingIntent pendingIntent = PendingIntent.getService( ActivityLocator.getAppContext(), requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}

		// After the record is wiped, a later call finds nothing to cancel until new notifications
		// are scheduled.
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
}
