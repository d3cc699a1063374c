/*
 * Exposes static device, app and storage queries to the rest of the program, backed by the
 * activity in ActivityLocator.activity. The constructor, called from the activity's onCreate,
 * caches the activity's meta-data bundle and the persisted rated flag in static fields. It also
 * builds the three store review URLs from the package name, so those statics hold defaults until
 * it runs. Review handling chains getReviewPageURI, openUrl and the persisted hasRatedApp flag,
 * and storeValue and getValue share the same preferences file. Preferred languages are reduced to
 * ordinals of a private enum.
 */
package com.gallador.cocoskit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class PlatformAndroid
{
	/**
	 * Holds hasRatedApp and the storeValue/getValue entries; the install id lives in a separate
	 * file.
	 */
	public static final String PREFS_FILE = "IdolWordsPrefs";

    /**
     * These are only prefixes until the constructor appends the package name; getReviewPageURI
     * returns whatever value is current.
     */
    public static String GOOGLEPLAY_REVIEW_URL = "market://details?id=";
    public static String AMAZON_REVIEW_URL = "amzn://apps/android?p=";
    public static String CAFE_BAZAAR_REVIEW_URL = "bazaar://details?id=";

	public static boolean m_hasRatedApp = false;
	public static Bundle m_bundle = null;
	public static final String LOG_TAG = "PLATFORM_ANDROID_JAVA";

	public PlatformAndroid( Activity aActivity)
	{
		PackageManager pm = aActivity.getPackageManager();

		try
		{
        	// Reads the activity's own meta-data, not the application's. If there is none or the
        	// lookup fails, m_bundle keeps its previous value, which is null on first creation.
        	ActivityInfo ai = pm.getActivityInfo(aActivity.getComponentName(),PackageManager.GET_META_DATA);
    		if (ai.metaData != null)
    		{
    			m_bundle = ai.metaData;
    		}
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "Exception throw: " + e.toString());
		}


		// Reads through ActivityLocator.activity rather than aActivity, so that field must already
		// be set.
		SharedPreferences pPrefs = ActivityLocator.activity.getSharedPreferences( PREFS_FILE , Context.MODE_PRIVATE);
		m_hasRatedApp = pPrefs.getBoolean( "hasRatedApp" , false );
		GOOGLEPLAY_REVIEW_URL = "market://details?id=" + aActivity.getPackageName();
		AMAZON_REVIEW_URL = "amzn://apps/android?p=" + aActivity.getPackageName();
		CAFE_BAZAAR_REVIEW_URL = "bazaar://details?id=" + aActivity.getPackageName();
	}

	/////////////////////////
	//Static Platform methods
	/////////////////////////

    public static String generateUUID()
    {
        // Returns a fresh random id on every call; getInstallIdentifier returns one that persists.
        return UUID.randomUUID().toString();
    }

    public static String getAppVersionString()
    {
        final ContextWrapper contextWrapper = ActivityLocator.activity;
        try
        {
            PackageInfo info = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0);
            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

	public static String getInternalAppVersionString()
	{
		final ContextWrapper contextWrapper = ActivityLocator.activity;
		try
		{
			PackageInfo info = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0);
			// versionCode as decimal text, for example 42 gives "42"; a missing package yields an
			// empty string.
			return Integer.toString(info.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

    public static String getBundleKeyValue(String aKey)
    {
        // Null both when the constructor found no meta-data and when the key is absent, but only
        // the first case is logged.
        String pReturnValue = null;
        if (m_bundle != null)
        {
            pReturnValue = m_bundle.getString(aKey);
        }
        else
        {
            Log.e( LOG_TAG, "Bundle Returned NULL");
        }

        return pReturnValue;
    }

    public static String getInstallIdentifier()
    {
        // Kept in its own preferences file. An empty stored string counts as missing, and commit
        // writes synchronously, so later calls return the same id until app data is cleared.
        final SharedPreferences pPrefs = ActivityLocator.activity.getSharedPreferences( "UUID" , Context.MODE_PRIVATE);
        final String pExistingId = pPrefs.getString( "uuid" , "");

        if( pExistingId.isEmpty() )
        {
            final String pNewId = UUID.randomUUID().toString();
            final SharedPreferences.Editor pPrefsEditor = pPrefs.edit();

            pPrefsEditor.putString( "uuid" , pNewId );
            pPrefsEditor.commit();

            return pNewId;
        }

        return pExistingId;
    }

    public static String getChosenDeviceName()
    {
        final ContentResolver pContentResolver = ActivityLocator.activity.getContentResolver();
        // Tries the Wi-Fi Direct name, then the global device name, then the literal android, so
        // the result is never null.
        String pDeviceName = android.provider.Settings.Global.getString(pContentResolver, "wifi_p2p_device_name");
        if (pDeviceName == null)
        {
            pDeviceName = Settings.Global.getString(pContentResolver, Settings.Global.DEVICE_NAME);
        }
        if (pDeviceName == null)
        {
            pDeviceName = "android";
        }
        return pDeviceName;
    }

    // Statics to use for determining user laguage
    private enum Language
    {
        /**
         * These ordinals are what getDevicePreferredLanguageList returns, so eEnglish is 0 and
         * eChinese_Traditional is 11; reordering or inserting constants changes the numbers
         * callers receive.
         */
        eEnglish,
        eFrench,
        eGerman,
        ePortuguese,
        eItalian,
        eSpanish,
        eSpanish_Latin,
        eRussian,
        eJapanese,
        eKorean,
        eChinese_Simplified,
        eChinese_Traditional,
    }

    public static void addLocaleToLanguageList(Locale locale, ArrayList<Language> aResults)
    {
        final String pLanguage = locale.getLanguage(); // Lowercase ISO-639-1 2-letter codes.
        final String pCountry = locale.getCountry();   // Uppercase ISO-3166-1 2-letter codes.

        // Each locale adds zero, one or two entries. Unlisted languages add nothing, and the same
        // language from two locales is added twice.
        if (pLanguage.equals("en"))
        {
            aResults.add(Language.eEnglish);
        }
        if (pLanguage.equals("zh"))
        {
            // Only TW maps to Traditional; every other zh country, including an empty one, maps to
            // Simplified.
            if (pCountry.equals("TW"))
            {
                aResults.add(Language.eChinese_Traditional);
            }
            else
            {
                aResults.add(Language.eChinese_Simplified);
            }
        }
        if (pLanguage.equals("es"))
        {
            // es-US adds Latin Spanish and then plain Spanish, so it yields two entries in that
            // order.
            if (pCountry.equals("US"))
            {
                aResults.add(Language.eSpanish_Latin);
            }
            aResults.add(Language.eSpanish);
        }
        if (pLanguage.equals("fr"))
        {
            aResults.add(Language.eFrench);
        }
        if (pLanguage.equals("de"))
        {
            aResults.add(Language.eGerman);
        }
        if (pLanguage.equals("pt"))
        {
            aResults.add(Language.ePortuguese);
        }
        if (pLanguage.equals("it"))
        {
            aResults.add(Language.eItalian);
        }
        if (pLanguage.equals("ru"))
        {
            aResults.add(Language.eRussian);
        }
        if (pLanguage.equals("ja"))
        {
            aResults.add(Language.eJapanese);
        }
        if (pLanguage.equals("ko"))
        {
            aResults.add(Language.eKorean);
        }
    }

    public static int[] getDevicePreferredLanguageList()
    {
        ArrayList<Language> aLanguageList = new ArrayList<Language>();

        // LocaleList exists from API 24; earlier versions contribute only the single default
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList aLocaleList = LocaleList.getDefault();
            for (int i = 0; i < aLocaleList.size(); i++)
            {
                final Locale pLocale = aLocaleList.get(i);
                addLocaleToLanguageList(pLocale, aLanguageList);
            }
        }
        else
        {
            final Locale pLocale = Locale.getDefault();
            addLocaleToLanguageList(pLocale, aLanguageList);
        }

        // Convert the ArrayList to an array of the languages' ordinals.
        int[] aIntegerArray = new int[aLanguageList.size()];
        // Example: locales es-US, fr-FR, nl-NL give Latin Spanish, Spanish and French, that is [6,
        // 5, 1]; no match gives an empty array.
        for(int i = 0; i < aLanguageList.size(); i++)
        {
            aIntegerArray[i] = aLanguageList.get(i).ordinal();
        }

        return aIntegerArray;
    }

    /*
     Used to determine if an app with the given package name is installed on the device.
     */
    static public boolean isExternalAppInstalled(String aAppUri)
    {
        final Activity pActivity = ActivityLocator.activity;

        final PackageManager pPackageManager = pActivity.getPackageManager();
        try
        {
            // Any package PackageManager can see counts as installed; only NameNotFoundException
            // maps to false.
            pPackageManager.getPackageInfo(aAppUri, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /*
     Used to launch an app with the given package name if it's installed.
     */
    static public void launchExternalApp(String aPackageName)
    {
        final Activity pActivity = ActivityLocator.activity;

        final PackageManager pPackageManager = pActivity.getPackageManager();

        try
        {
            // getLaunchIntentForPackage returns null for an absent package or one without a
            // launcher activity; the exception that follows is swallowed, so failure is silent.
            Intent i = pPackageManager.getLaunchIntentForPackage(aPackageName);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            pActivity.startActivity(i);
        }
        catch(Exception aException)
        {
            // no-op
        }
    }

    public static String getDeviceType()
    {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static boolean hasReviewedApp()
    {
        return m_hasRatedApp;
    }

    /**
     * Opens the same store page as openReviewPage but does not mark the app as rated.
     */
    public static boolean openUpdatePage()
    {
        String url = getReviewPageURI();
        return openUrl(url);
    }

    public static boolean openUrl(String url)
    {
        // Any exception from startActivity, such as no app handling the URI, is reported as false
        // instead of thrown.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ActivityLocator.activity.startActivity(intent);
        } catch (Exception anException) {
            return false;
        }
        return true;
    }

    public static String getReviewPageURI()
    {
        final Activity pActivity = ActivityLocator.activity;
        String url = "";
        // The activity must implement ActivityExt or the cast throws. Variants 1 to 3 pick a
        // store; any other value, including the 0 that OutplayActivity returns, leaves the URL
        // empty.
        int variant = ((ActivityExt)pActivity).getAndroidVariant();
        switch (variant)
        {
            case 1:
                url = GOOGLEPLAY_REVIEW_URL;
                break;
            case 2:
                url = AMAZON_REVIEW_URL;
                break;
            case 3:
                url = CAFE_BAZAAR_REVIEW_URL;
                break;
        }

        return url;
    }

    public static boolean openReviewPage()
    {
        String url = getReviewPageURI();
        boolean opened = openUrl(url);
        // The app counts as rated as soon as the store page opens, and the flag is persisted under
        // the key the constructor reads at startup.
        if(opened)
        {
            m_hasRatedApp = true;
            // Store value
            SharedPreferences pPrefs = ActivityLocator.activity.getSharedPreferences( PREFS_FILE , Context.MODE_PRIVATE);
            SharedPreferences.Editor pPrefsEditor = pPrefs.edit();
            pPrefsEditor.putBoolean( "hasRatedApp" , m_hasRatedApp );
            pPrefsEditor.commit();
        }
        return opened;
    }

    public static void storeValue( String pKey , String pValue )
    {
        // Shares PREFS_FILE with the rated flag; commit writes synchronously before returning.
        final SharedPreferences pPrefs = ActivityLocator.activity.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor pPrefsEditor = pPrefs.edit();
        pPrefsEditor.putString( pKey , pValue );

        pPrefsEditor.commit();

    }

    public static String getValue( final String pKey)
    {
        final SharedPreferences pPrefs = ActivityLocator.activity.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
        // Null when the key was never stored.
        return pPrefs.getString(pKey, null);
    }

    public static int getSystemUptime()
    {
        double milis = SystemClock.elapsedRealtime();
        // elapsedRealtime counts milliseconds since boot, including sleep; the division and cast
        // truncate, so 90,999 ms gives 90 seconds.
        return (int)(milis / 1000.0);
    }

    public static int getSDKInt()
    {
        return Build.VERSION.SDK_INT;
    }

    public static void sendUserEmail(String to, String subject, String msg)
    {
        // SENDTO with a mailto URI limits candidates to mail handlers; the subject and body travel
        // as extras, and the chooser is titled Send Invite by.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

        ActivityLocator.activity.startActivity(Intent.createChooser(emailIntent, "Send Invite by..."));
    }

}
