package com.gallador.cocoskit.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareHelper {
	enum TargetChannel {
		TWITTER,
		FACEBOOK,
	};
	
	public static final String LOG_TAG = "SHARE_HELPER_JAVA";
	
	/**
	 * Given a specific intent, try to find its target channel using the package name as hints.
	 */
	public static boolean customiseIntentForChannel(Intent intent, TargetChannel channel) {
		// Only the first matching component is used. The loop breaks as soon as retVal becomes
		// true.
		boolean retVal = false;
		final PackageManager pm = ActivityLocator.activity.getPackageManager();

		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		for (final ResolveInfo info : matches)
		{
			final ActivityInfo ai = info.activityInfo;
			final String packageName = ai.applicationInfo.packageName;
			
			String explicitPackName = "";
			String className = "";
			
			switch(channel)
			{
			case TWITTER:
				// Twitter matches by prefix and Facebook by substring, so variant package names
				// are also accepted.
				if (packageName.startsWith("com.twitter.android") || packageName.contains("com.amazon.unifiedsharetwitter")) {
					explicitPackName = ai.packageName;
					className = ai.name;
					retVal = true;
					break;
				}
				break;
			case FACEBOOK:
				if (packageName.contains("com.facebook.katana") || packageName.contains("com.amazon.unifiedsharefacebook")) {
					explicitPackName = ai.packageName;
					className = ai.name;
					retVal = true;
					break;
				}
				break;
			default:
				break;
				
			}
			
			if (retVal) {
				// Naming the component makes the intent explicit, so no chooser is shown.
				intent.setClassName(explicitPackName, className);
				break;
			}
		}
		
		if (! retVal) {
			Log.d(LOG_TAG, "No suitable app component found for channel " + channel.toString());
		}
		
		return retVal;
	}
	
	public static void displayErrorToastForChannel(final TargetChannel channel) {
		Runnable runnable = new Runnable() {
			public void run() {
				String message = "";
				switch(channel)
				{
				case TWITTER:
					message = "Twitter application not found on device.";
					break;
				case FACEBOOK:
					message = "Facebook application not found on device.";
					break;
				default:
					break;
				}
				// Toasts are shown on the UI thread. An unhandled channel would show an empty
				// message.
				Toast.makeText(ActivityLocator.activity, message, Toast.LENGTH_LONG).show();
			};
		};
		
		ThreadHelper.impl.callOnUIThread(runnable);
	}
	
	public static String getFileExtension(String filePath) {
		String ext = "";
		// "a/b.png" gives "png". "dir.v2/img" gives "v2/img". ".png" gives "" because i must be
		// greater than 0.
		int i = filePath.lastIndexOf('.');
		if (i > 0) {
			ext = filePath.substring(i+1);
		}

		return ext;
	}
	
	public static String getImageNameFromFilePath(String filePath) {
		String fileName = "";
		// "/img.png" gives "" because i is 0, and "img.png" with no slash also gives "".
		int i = filePath.lastIndexOf('/');
		if (i > 0) {
			fileName = filePath.substring(i+1);
		}
		return fileName;
	}
	
	public static Intent getShareIntent(String text, String imageFile) {
		Intent waIntent = new Intent();
		waIntent.setAction(Intent.ACTION_SEND);
		waIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (imageFile != null && imageFile.length() > 0) {
			String ext = getFileExtension(imageFile);
			String mimeExt = "";
			if (ext.length() > 0) {
				mimeExt = ext;
			} else {
				// A non-empty image path without an extension is rejected rather than shared as
				// text.
				throw new IllegalArgumentException("Wrong image file format passed to getShareIntent");
			}
			// The extension is used as-is, for example "image/jpg".
			waIntent.setType("image/"+mimeExt);
			Uri uri = getUriForImagePath(imageFile);
			waIntent.putExtra(Intent.EXTRA_STREAM, uri);		
		} else {
			waIntent.setType("text/plain");
		}
		
		return waIntent;
	}
	
	public static Uri getUriForImagePath(String imagePath) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inPreferQualityOverSpeed = true;
		// The image is decoded and then re-encoded to the public Pictures directory under the same
		// file name, replacing any existing file there.
		Bitmap bm = BitmapFactory.decodeFile(imagePath, bounds);

		String fileName = getImageNameFromFilePath(imagePath); 

		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		mediaStorageDir.mkdir();

		String filePath = mediaStorageDir + File.separator + fileName;
		File imageFile = new File(filePath);
		try
		{
			if (bm == null)
				throw new FileNotFoundException("Could not decode " + imagePath);
			FileOutputStream out = new FileOutputStream(imageFile);
			String fileExt = getFileExtension(imagePath);
			Bitmap.CompressFormat format;
			// Only a lowercase "png" keeps PNG. "PNG" and any other extension are written as JPEG.
			if (fileExt.equals("png")) {
				format = Bitmap.CompressFormat.PNG;
			} else {
				format = Bitmap.CompressFormat.JPEG;
			}
		    bm.compress(format, 100 /*ignored for PNG*/, out);
		    out.flush();
		    out.close();

		}
		catch (FileNotFoundException e){
			Log.e(LOG_TAG, e.getMessage(), e);		
			return null;
		}
		catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);		
			return null;
		}
		
		// Only a written copy is shared: when decoding or writing fails, null is returned above.
		return Uri.fromFile(imageFile);
	}
	
	/**
	 * Using the default Android intent chooser dialog, this method will show different apps to share the provided text/image.
	 * @param text the text to send
	 * @param imagePath (path of the image to attach)
	 */
	public static void share(String text, String imagePath) {
		Intent waIntent = getShareIntent(text, imagePath);

		try {
			// The chooser title is the activity title followed by " Share".
			ActivityLocator.activity.startActivity(Intent.createChooser(waIntent, ActivityLocator.activity.getTitle() + " Share"));
			// This reports that the chooser was shown, not that anything was shared.
			onShareLaunched();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			onShareFailed("No Activity found to handle share intent");
		}
	}
	
	/**
	 * This method will try to find an app that matches the share channel provided and send the intent to it.
	 * @param text the text to send
	 * @param imagePath (path of the image to attach
	 * @param channelStr the name of the channel to send from
	 */
	public static void shareOnChannel(String text, String imagePath, String channelStr) {
		TargetChannel channel;
		try
		{
			// valueOf is case-sensitive and accepts only "TWITTER" or "FACEBOOK". Any other value
			// fails the share.
			channel = TargetChannel.valueOf(channelStr);
		}
		catch (Exception e) {
			e.printStackTrace();
			onShareFailed("Share channel: "+channelStr+" not available");
			return;
		}
		Intent waIntent = getShareIntent(text, imagePath);
		if (customiseIntentForChannel(waIntent, channel)) {
			// Unlike share(), an ActivityNotFoundException here is not caught.
			ActivityLocator.activity.startActivity(waIntent);
			onShareLaunched();
		} else {
			onShareFailed("Share channel: "+channelStr+" not available");
			displayErrorToastForChannel(channel);
		}
	}
	
	// Native callbacks (ShareHelper interface)
	public static native void onShareLaunched();
	public static native void onShareFailed(final String reason);

}
