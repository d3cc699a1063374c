/*
 * Hosts the Cocos2dx game as its Android activity, tying platform helpers, services and native
 * code together. onCreate installs the thread helper and publishes itself through ActivityLocator
 * before anything reads them. It then creates PlatformAndroid, starts services once per process,
 * registers a connectivity receiver, adds the banner layout, hands itself to native code, locks
 * orientation, shows the splash view and enters immersive mode. Each lifecycle callback is
 * forwarded to ServicesManager.instance. A Handler reapplies immersive mode after delays set by
 * focus changes and volume keys, while memory pressure and opened URLs reach native code on the GL
 * thread.
 */
package com.gallador.cocoskit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gallador.cocoskit.localnotification.LocalNotification;
import com.gallador.cocoskit.services.connectivity.ConnectivityService;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OutplayActivity extends Cocos2dxActivity implements ActivityExt
{
	public View mDecorView;
	public ViewGroup contentView;
	public View splashView;

 	public static final int ORIENTATION_LANDSCAPE	= 1;
	public static final int ORIENTATION_PORTRAIT	= 2;

	// Used to hide the navigation bar when there is no user interaction after a while.
	public Handler mHideUIHandler = new Handler()
	{
		// Every message reapplies immersive mode whatever its what value; delayedHideUI only sends
		// what 0.
		@Override
		public void handleMessage(Message msg)
		{
			hideSystemUI();
		}
	};

	// Used to ensure that startServices is only called once.
	public static boolean hasStartedServices = false;

	// Layout that is used by banner ads.
	public static RelativeLayout mBannerAdLayout;

	// Connectivity monitor
	public static ConnectivityService connectivityService;

	// Firebase analytics instance
	public FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Install the cocos thread helper and register this activity
		ThreadHelper.impl = new CKThreadHelper();
		// Must be set before PlatformAndroid is built, since its constructor reads shared
		// preferences through ActivityLocator.activity, and before showSplashScreen, which casts
		// it back to this class.
		ActivityLocator.activity = this;

		// Platform Android helper
		platformInstance = new PlatformAndroid( this );


		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// We want to call this only once.
		if (!hasStartedServices)
		{
			// The flag is static, so it outlives this instance and an activity recreated in the
			// same process skips startServices; the base startServices does nothing.
			startServices();
			hasStartedServices = true;
		}
		// Unlike startServices, this runs on every creation.
		ServicesManager.instance.onCreate(savedInstanceState);

		// Depends on ThreadHelper.impl being installed above, because a data URI is reported
		// through callOnGLThread.
		checkIfLaunchedFromLocalNotification(getIntent());
		// Monitor connectivity changes
		connectivityService = new ConnectivityService();
		// Registered on the application context and kept in a static field; onDestroy unregisters
		// the same object from the same context.
		getApplicationContext().registerReceiver(connectivityService, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION));

		// Init Bluetooth adapter
		BluetoothAdapter.getDefaultAdapter();

		// Set up the banner ad layout
		setUpLayouts();

		// Initialize JNI objects
		setJNIAndActivity(this);

		// fix orientation
		boolean landscape = getOrientation() == ORIENTATION_LANDSCAPE;
		// The base getOrientation returns 0, which is not ORIENTATION_LANDSCAPE (1), so portrait
		// is requested unless getOrientation returns 1.
		fixOrientation(landscape);

		// Inflates the layout id from getResourceForSplashScreen on the UI thread;
		// onFirstFrameDrawn or dismissSplashScreen removes it later.
		showSplashScreen();

		// mDecorView must be assigned before hideSystemUI, which dereferences it, and before the
		// hide handler can fire.
		mDecorView = getWindow().getDecorView();
		hideSystemUI();
		
		// Control the music stream so the volume of the background music can be controlled with the volume control keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * A notification intent takes precedence: if it carries the NotificationMetadata extra, its
	 * data URI is never reported. Otherwise a data URI is turned into a string and passed to
	 * native reportUrl on the GL thread. Intents with neither are ignored.
	 */
	private void checkIfLaunchedFromLocalNotification(Intent intent)
	{
		if (intent.hasExtra("NotificationMetadata"))
		{
			LocalNotification.onAppLaunchedWithNotificationIntent(intent);
		}
		else if (intent.getData() != null)
		{
			final String url = intent.getData().toString();
			Runnable reportUrlTask = new Runnable()
			{
				@Override
				public void run()
				{
					reportUrl(url);
				}
			};
			ThreadHelper.impl.callOnGLThread(reportUrlTask);
		}
	}

    @Override
    public String getAppDisplayName()
	{
        // Any failure while looking up the label yields an empty string rather than an exception.
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Selects the store URL in PlatformAndroid.getReviewPageURI: 1, 2 or 3 pick a store, while
     * this base value 0 picks none and gives an empty URL.
     */
    @Override
    public int getAndroidVariant()
	{
        return 0;
    }

	/**
	 * Compared with ORIENTATION_LANDSCAPE in onCreate; any value other than 1 means portrait.
	 */
	public int getOrientation()
	{
		return 0;
	}

	/**
	 * Layout resource id that showSplashScreen inflates as the splash view.
	 */
	public int getResourceForSplashScreen()
	{
		return 0;
	}

	/**
	 * Called at most once per process from onCreate, guarded by hasStartedServices.
	 */
	public void startServices()
	{
	}

    @Override
    public String getMetadata(String aKey)
	{
        // Reads application-level meta-data. A missing bundle throws NullPointerException, which
        // the catch turns into null, and a missing key also gives null.
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString(aKey);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Cause the navigation bar to hide after a short delay.
	 */
	public void delayedHideUI(long delayMillis)
	{
		// Removing the pending message first restarts the countdown, so repeated calls hide the
		// bars once, delayMillis after the last call; for example, calls at 0 ms and 300 ms with a
		// 500 ms delay hide at 800 ms.
		mHideUIHandler.removeMessages(0);
		mHideUIHandler.sendEmptyMessageDelayed(0, delayMillis);
	}

	/**
	 * Locks the requested orientation to landscape or portrait.
	 */
	public void fixOrientation(boolean landscape)
	{
		// From API 18 the USER_ variants keep landscape or portrait while respecting the user's
		// rotation preference; older versions fall back to the SENSOR_ variants.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if (landscape)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}
		else
		{
			if (landscape)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	private void setUpLayouts()
	{
		// Prepare a layout to host banner ads
		mBannerAdLayout = new RelativeLayout(this);
		mBannerAdLayout.setGravity(Gravity.BOTTOM);
		// addContentView layers this full-screen layout over the existing content, and bottom
		// gravity places banner views added to it at the bottom of the screen.
		this.addContentView(mBannerAdLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}


	public static void showSplashScreen()
	{
		// Static, so it acts on whichever activity is registered; that activity must be an
		// OutplayActivity or the cast throws.
		final OutplayActivity activity = (OutplayActivity) ActivityLocator.activity;

		activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				// The null check keeps repeated calls from adding a second splash view; the theme
				// is set before inflating so the splash uses AppTheme.
				if (activity.splashView == null) {
					activity.setTheme(R.style.AppTheme);
					activity.contentView = (ViewGroup) activity.findViewById(android.R.id.content);
					activity.splashView = activity.getLayoutInflater().inflate(activity.getResourceForSplashScreen(), null);
					activity.contentView.addView(activity.splashView);
				}
			}
		});
	}

	public static void dismissSplashScreen()
	{
		final OutplayActivity activity = (OutplayActivity)ActivityLocator.activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when no splash is showing, so calling it after onFirstFrameDrawn
				// has already removed the splash is harmless.
				if (activity.splashView != null) {
					activity.setTheme(R.style.AppThemeRunning);
					activity.contentView.removeView(activity.splashView);
					activity.splashView = null;
				}
			}
		});
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Services are notified after super, so they see the activity already resumed.
		ServicesManager.instance.onResume();
		// Control the music stream so the volume of the background music can be controlled with the volume control keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

    @Override
    public void onPause()
	{
        super.onPause();
		ServicesManager.instance.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Services are torn down and the onCreate receiver is unregistered before super.onDestroy,
		// while the activity is still intact.
		ServicesManager.instance.onDestroy();

		getApplicationContext().unregisterReceiver(connectivityService);

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// The new intent is handled before setIntent, so notification or URL handling happens on
		// every delivery and later getIntent calls return it.
		checkIfLaunchedFromLocalNotification(intent);

		// Get incoming Intent that opened app (to handle in-app links)
		setIntent(intent);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		super.onActivityResult(aRequestCode, aResultCode, aData);

		ServicesManager.instance.onActivityResult(aRequestCode, aResultCode, aData);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ServicesManager.instance.onStart();
	}

	@Override
	public void onStop()
	{
		// Services stop before super.onStop, mirroring onStart, where they start after
		// super.onStart.
		ServicesManager.instance.onStop();

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ServicesManager.instance.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// The volume keys restart the 500 ms hide timer; returning super's result keeps
				// normal volume handling.
				delayedHideUI(500);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Enters sticky immersive mode, hiding the navigation and status bars.
	 */
	@SuppressLint("NewApi")
	public void hideSystemUI()
	{
		// Hide UI first
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Below KitKat nothing is hidden. These flags hide the navigation and status bars and
			// lay content out behind them, and STICKY lets a swipe show the bars briefly without
			// leaving immersive mode.
			mDecorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN

			);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus schedules a hide in 500 ms; losing focus cancels any pending hide, so
		// the bars are not hidden while another window has focus.
		if (hasFocus)
		{
			delayedHideUI(500);
		}
		else
		{
			mHideUIHandler.removeMessages(0);
		}
	}

	// Forward memory trim requests from TRIM_MEMORY_RUNNING_LOW upwards to nativeTrimMemory on the GL thread
	@Override
	public void onTrimMemory(final int level)
	{
		super.onTrimMemory(level);
		// Trim levels are ascending constants, so this covers RUNNING_CRITICAL, UI_HIDDEN and the
		// background levels but skips RUNNING_MODERATE.
		if(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
		{
			Runnable trimMemoryTask = new Runnable()
			{
				@Override
				public void run()
				{
					nativeTrimMemory();
				}
			};
			ThreadHelper.impl.callOnGLThread(trimMemoryTask);
		}
	}

	@Override
	public RelativeLayout getBannerAdLayout()
	{
		return mBannerAdLayout;
	}

	@Override
	public void onFirstFrameDrawn()
	{
		// Same removal as dismissSplashScreen, but done directly on the calling thread; it does
		// nothing if the splash is already gone.
		if(splashView != null)
		{
			contentView.removeView(splashView);
			splashView = null;
			setTheme(R.style.AppThemeRunning);
		}
	}

	/**
	 * Passes this activity to native code; onCreate calls it after the banner layout has been
	 * added.
	 */
	private native void setJNIAndActivity(Object connectionUtilsInAndroid);

	public native void nativeTrimMemory();

	/**
	 * Receives the data URI string from checkIfLaunchedFromLocalNotification, which calls it
	 * through callOnGLThread.
	 */
	public native void reportUrl(String openUrl);

	// Cocos platform helper
	public PlatformAndroid platformInstance;

	/**
	 * Reads the signatures of the registered activity's package; any exception, including an
	 * unavailable digest algorithm, is logged instead of thrown.
	 */
	public static void dumpKeyHash() {
		try {
			PackageInfo info = ActivityLocator.activity.getPackageManager()
					.getPackageInfo(
							ActivityLocator.activity.getPackageName(),
							PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// Logs each signing certificate's SHA digest in Base64. With DEFAULT each line ends
				// with a newline; a 20-byte digest gives 28 characters.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("hash key:", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
			}
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
	}
}
