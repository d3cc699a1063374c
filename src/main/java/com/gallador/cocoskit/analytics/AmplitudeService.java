/*
 * Wraps the Amplitude SDK in static calls that take JSON text, so callers pass event and property
 * data as strings. Every call goes through the shared client from Amplitude.getInstance(), so
 * init() must run first with the API key and the activity from ActivityLocator. Event calls turn
 * malformed JSON into an empty object and still log. Property and revenue calls log nothing when
 * the JSON they need cannot be read. getSampleGroup() stands apart as a stable per-install bucket
 * kept in shared preferences.
 */
package com.gallador.cocoskit.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.AmplitudeLog;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.gallador.ogk.ActivityLocator;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeService 
{
	/**
	 * Returns a bucket from 0 to 99 that is drawn once and then read back on every later call, so
	 * an install stays in the same group. commit() writes synchronously, so the value is on disk
	 * before it is returned.
	 */
	public static int getSampleGroup( )
	{
		int result = 99;
		
		SharedPreferences prefs = ActivityLocator.activity.getSharedPreferences("idolwords", Context.MODE_PRIVATE);
		if( prefs.contains("mpgroup") == true )
		{
			result = prefs.getInt("mpgroup", 99);
		}
		else
		{
			Random generator = new Random();
			result = generator.nextInt(100); // 0 -> 99
			
			prefs.edit().putInt("mpgroup", result).commit();
		}
		
		return result;
	}
	
	public static void init(String apiKey)
	{
		Amplitude.getInstance().initialize(ActivityLocator.activity, apiKey);
	}
	
	/**
	 * Parses the string as a JSON object and sends all its keys as user properties. An fb_email
	 * key also becomes the user id when none is set yet or when it differs from the current one,
	 * so repeating the same email does not reset it. Text that is not valid JSON sends nothing.
	 */
	public static void addSuperProperties(String superPropertiesStr)
	{
		JSONObject superProperties;
		try 
		{
			AmplitudeClient client = Amplitude.getInstance();
			superProperties = new JSONObject(superPropertiesStr);
			
			if( client.userId == null )
			{
				if( superProperties.has("fb_email") )
				{
					String newUserID = superProperties.getString("fb_email");
					client.setUserId(newUserID);
				}
			}
			else
			{
				if( superProperties.has("fb_email") )
				{
					String newUserID = superProperties.getString("fb_email");
					if( client.userId.equals(newUserID) == false )
						client.setUserId(newUserID);
				}
			}
			
			// fb_email stays in the object, so it is stored as a user property as well as used for
			// the user id.
			client.setUserProperties(superProperties);
		} 
		catch (JSONException e) 
		{
			e.getMessage();
		}
	}
	
	/**
	 * This is the SDK's device id, not the user id set from fb_email.
	 */
	public static String getDistinctId()
	{
		return Amplitude.getInstance().deviceId;
	}
	
	/**
	 * Each key gets an $unset operation in one Identify object, and all of them are sent with a
	 * single identify() call.
	 */
	public static void removeSuperProperties( String[] keysToRemove )
	{
		Identify identify = new Identify();
		for( String key : keysToRemove )
		{
			identify.addToUserProperties("$unset", key, "-");
		}
		
		Amplitude.getInstance().identify(identify);
	}
	
	public static void clearSuperProperties()
	{
		// Sends an $identify event that clears all user properties
		AmplitudeClient client = Amplitude.getInstance();
		JSONObject apiProperties = new JSONObject();
		Set<String> userPropertiesOperations = new HashSet<String>();

		if (apiProperties.length() > 0) {
			if (userPropertiesOperations.contains("$clearAll")) {
			}
			else
			{
				AmplitudeLog.instance.w("com.amplitude.api.Identify", String.format("Need to send $clearAll on its own Identify object without any other operations, ignoring $clearAll"));
			}
		}
		else try {
			apiProperties.put("$clearAll", "-");
		} catch (JSONException e) {
			AmplitudeLog.instance.e("com.amplitude.api.Identify", e.toString());
		}
		
		if (apiProperties.length() == 0) {
			return;
		}
		
		// contextAndApiKeySet fails until init() has run, and then nothing is sent. The raw
		// $identify event carries $clearAll as its only operation.
		if( client.contextAndApiKeySet("identify()") )
			client.logEventAsync("$identify", null, null, apiProperties, null, null, System.currentTimeMillis(), false);
	}
	
	/**
	 * A null or malformed parameter string becomes an empty object, so the event is still logged,
	 * just without properties.
	 */
	public static void track(String eventType, String jsonParamsStr)
	{
		JSONObject jsonParams = null;
		if( jsonParamsStr != null )
		{
			try {
				jsonParams = new JSONObject(jsonParamsStr);
			} catch (JSONException e) {
				jsonParams = new JSONObject();
			}
		}
		else
		{
			jsonParams = new JSONObject();
		}
		
		Amplitude.getInstance().logEvent(eventType, jsonParams);
	}
	
	public static void trackRevenue(String eventType, String jsonParamsStr, String jsonRevenueParamsStr)
	{
		JSONObject jsonParams = null;
		if( jsonParamsStr != null )
		{
			try {
				jsonParams = new JSONObject(jsonParamsStr);
			} catch (JSONException e) {
				jsonParams = new JSONObject();
			}
		}
		else
		{
			jsonParams = new JSONObject();
		}
		
		JSONObject jsonRevenueParams = null;
		if( jsonRevenueParamsStr != null )
		{
			try {
				jsonRevenueParams = new JSONObject(jsonRevenueParamsStr);
			} catch (JSONException e) {
				jsonRevenueParams = new JSONObject();
			}
		}
		else
		{
			jsonRevenueParams = new JSONObject();
		}
		
		// product_id, currency_value and currency_code are all required. If any is missing,
		// getString or getDouble throws and no revenue is logged. Example:
		// {"product_id":"p1","currency_value":0.99,"currency_code":"USD"} yields a unit with price
		// 0.99, quantity 1 and revenue type USD.
		try
		{
			// log one item at a time
			Revenue unit = new Revenue();
			String productID = jsonRevenueParams.getString("product_id");
	        unit.setProductId(productID);
	        unit.setQuantity(1);
	        
	        double realValue = jsonRevenueParams.getDouble("currency_value");
	        unit.setPrice(realValue);
	        
	        String currencyCode = jsonRevenueParams.getString("currency_code");
	        // The currency code goes into the revenue type field.
	        unit.setRevenueType(currencyCode);
	        
	        unit.setEventProperties(jsonParams);

	        Amplitude.getInstance().logRevenueV2(unit);
        } 
		catch (JSONException e) 
		{
        }
	}
}
