/*
 * Turns an alarm intent from LocalNotification into a posted notification. IntentService runs
 * onHandleIntent on a worker thread, which reads the ID, Title, Message, SoundFile and Metadata
 * extras and hands them to NotificationPoster.
 */
package com.gallador.cocoskit.localnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gallador.cocoskit.util.NotificationPoster;

public class LocalNotificationPosterService extends IntentService
{

	public LocalNotificationPosterService()
	{
		super("LocalNotificationPosterService");
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		Log.d("LocalNotificationPosterService", "onHandleIntent @" + Long.toString(System.currentTimeMillis()/1000));

		Bundle bundle = intent.getExtras();
		// A missing ID reads as 0 from getInt, and a missing sound becomes an empty string below.
		int		postID  = bundle.getInt("ID");
		String      title = bundle.getString("Title");
		String message = bundle.getString("Message");
		String sound = bundle.getString("SoundFile");
		if( sound == null )
			sound = "";
		String metStr = bundle.getString("Metadata");

		NotificationPoster.postNotification( this.getApplicationContext(), postID, title, message, sound, metStr, 0 );
	}
}
