/*
 * Shows native Android alert dialogs for native code. Both show methods post their work to the UI
 * thread, so they can be called from any thread. Both build the dialog through
 * getDialogBuilderWithTitleAndText(). Only the confirmation dialog reports back, through the
 * native onResult().
 */
package com.gallador.cocoskit.nativeui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.gallador.ogk.ActivityLocator;

public class UtilityDialogs 
{
	/**
	 * Uses the traditional theme below Honeycomb and Holo Light from Honeycomb on, and bases the
	 * builder on the current activity.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static AlertDialog.Builder getDialogBuilderWithTitleAndText ( String title , String text ) {
		int theme;
	    int deviceSDKVersion = Build.VERSION.SDK_INT;
	    if(deviceSDKVersion < Build.VERSION_CODES.HONEYCOMB) {
	        // Old device without Holo themes
	        theme = AlertDialog.THEME_TRADITIONAL;
	    }
	    else {
	    	theme = AlertDialog.THEME_HOLO_LIGHT;
	    }
	    
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityLocator.activity, theme);

	    alertDialog.setMessage(text).setTitle(title);
	    
	    return alertDialog;
	}
	
	/**
	 * The accept button reports true and the cancel button reports false, and each dismisses the
	 * dialog first. Closing the dialog another way, such as with the back key, calls neither
	 * listener.
	 */
	public static void showConfirmationDialog( final String title, final String text, final String acceptButtonText, final String cancelButtonText )
	{
		ActivityLocator.activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				AlertDialog.Builder dialog = getDialogBuilderWithTitleAndText( title, text );
				
			    dialog.setPositiveButton( acceptButtonText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface paramDialogInterface, int paramInt )
					{
						paramDialogInterface.dismiss();
						UtilityDialogs.onResult( true );
					}
				});
			    
			    dialog.setNegativeButton( cancelButtonText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface paramDialogInterface, int paramInt )
					{
						paramDialogInterface.dismiss();
						UtilityDialogs.onResult( false );
					}
				});
			    
				dialog.create().show();
			}
		});
	}
	
	/**
	 * Has a single OK button that only dismisses the dialog; nothing is reported back.
	 */
	public static void showInfoDialog( final String title, final String text )
	{
		ActivityLocator.activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				AlertDialog.Builder dialog = getDialogBuilderWithTitleAndText( title, text );
				
			    dialog.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface paramDialogInterface, int paramInt )
					{
						paramDialogInterface.dismiss();
					}
				});
			    
				dialog.create().show();
			}
		});
	}
	
	/**
	 * Implemented in native code; receives the button choice from showConfirmationDialog().
	 */
	public static native void onResult( boolean gotTheResult );
}
