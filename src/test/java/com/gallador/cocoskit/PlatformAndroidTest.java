/*
 * Checks the static PlatformAndroid and DeviceUtils queries against a launched game: app and
 * device identity, external-app lookups, language ordinals, stored values, store pages, email and
 * keep-screen-on. The static calls act on the current activity, so the subclasses below change the
 * store variant just by being created. Intents the code starts are read back one at a time from
 * the application's record of started activities.
 */
package com.gallador.cocoskit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import com.gallador.cocoskit.util.DeviceUtils;
import com.gallador.match3pirates.Match3PiratesActivity;
import com.gallador.ogk.ActivityLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class PlatformAndroidTest {
    /** The same game built for another store. */
    public static class AmazonBuild extends Match3PiratesActivity {
        /**
         * Each subclass changes only the variant number; the review-page checks further down show
         * which URI each variant produces.
         */
        @Override public int getAndroidVariant() { return 2; }
    }
    public static class BazaarBuild extends Match3PiratesActivity {
        @Override public int getAndroidVariant() { return 3; }
    }
    public static class UnknownStoreBuild extends Match3PiratesActivity {
        /**
         * Variant 7 maps to no store, so the review URI comes back as an empty string rather than
         * failing.
         */
        @Override public int getAndroidVariant() { return 7; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next recorded startActivity intent, or null when none is left, so each call
     * consumes one.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void queriesAnswerFromTheDeviceAndTheApp() {
        ComponentName game = new ComponentName(app, Match3PiratesActivity.class);
        // The metadata goes on the game activity's manifest entry before launch; getBundleKeyValue
        // answers from it, and a key that is not there gives null.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        info.metaData = new Bundle();
        info.metaData.putString("store", "play");
        Game.launch();

        // Two separate calls are compared: the round trip through UUID.fromString shows the value
        // parses as a UUID, and the inequality shows each call makes a new one.
        assertNotEquals(PlatformAndroid.generateUUID(), UUID.fromString(PlatformAndroid.generateUUID()).toString());
        assertEquals("1.37.1", PlatformAndroid.getAppVersionString());
        assertEquals("1596727433", PlatformAndroid.getInternalAppVersionString());
        assertEquals("play", PlatformAndroid.getBundleKeyValue("store"));
        assertNull(PlatformAndroid.getBundleKeyValue("absent"));

        String installId = PlatformAndroid.getInstallIdentifier();
        // The install identifier stays the same across launches.
        Game.launch(); // a later launch
        assertEquals(installId, PlatformAndroid.getInstallIdentifier());

        // With no name settings the answer is "android"; the global device name then takes
        // precedence, and the wifi_p2p_device_name setting takes precedence over both.
        assertEquals("android", PlatformAndroid.getChosenDeviceName());
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Pixel of Ann");
        assertEquals("Pixel of Ann", PlatformAndroid.getChosenDeviceName());
        Settings.Global.putString(app.getContentResolver(), "wifi_p2p_device_name", "Ann's phone");
        assertEquals("Ann's phone", PlatformAndroid.getChosenDeviceName());

        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.twitter.android", "com.twitter.Main"));
        // The package counts as installed and launchable once this MAIN/LAUNCHER query for it
        // resolves to the registered activity.
        Intent twitterLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.twitter.android");
        android.content.pm.ResolveInfo main = new android.content.pm.ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.twitter.android";
        main.activityInfo.name = "com.twitter.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(twitterLaunch, main);
        assertTrue(PlatformAndroid.isExternalAppInstalled("com.twitter.android"));
        assertFalse(PlatformAndroid.isExternalAppInstalled("com.example.none"));
        while (nextStarted() != null) ;
        // An unknown package starts nothing rather than throwing.
        PlatformAndroid.launchExternalApp("com.example.none");
        assertNull(nextStarted());
        PlatformAndroid.launchExternalApp("com.twitter.android");
        assertEquals("com.twitter.Main", nextStarted().getComponent().getClassName());

        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("M1");
        assertEquals("Maker M1", PlatformAndroid.getDeviceType());
        // The device type joins maker and model with a space, the device id with a comma.
        assertEquals("Maker,M1", DeviceUtils.getDeviceId());
        assertEquals(android.os.Build.VERSION.RELEASE, PlatformAndroid.getOSVersion());
        assertEquals(35, PlatformAndroid.getSDKInt());
        assertTrue(DeviceUtils.supportsEmoji());

        int uptime = PlatformAndroid.getSystemUptime();
        // Advances the clock 90.5 s; uptime is in whole seconds, so 90 more is expected, with a
        // tolerance of one.
        SystemClock.sleep(90_500);
        assertEquals(uptime + 90, PlatformAndroid.getSystemUptime(), 1);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB plus 500,000 bytes: the remainder is under one MiB, so dividing by 1,048,576
        // truncates to 3072.
        memory.totalMem = 3L * 1024 * 1024 * 1024 + 500_000;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3072, DeviceUtils.getTotalSystemMemory());
        // Potential memory is the VM's heap limit in whole MiB.
        assertEquals(Runtime.getRuntime().maxMemory() / 1048576L, DeviceUtils.getPotentialMemory());
        assertTrue(DeviceUtils.getCurrentMemoryUsage() > 0);
    }

    @Test
    public void preferredLanguagesAreOrdinalsInLocaleOrder() {
        Game.launch();
        // The result follows the order of the locale list, and a language reached twice, like
        // Spanish at 5, appears twice.
        LocaleList.setDefault(LocaleList.forLanguageTags("es-US,xx,fr-CA,zh-TW,zh-CN,en-GB,es-ES,ko"));
        // Spanish_Latin 6, Spanish 5, French 1, Chinese_Traditional 11, Chinese_Simplified 10, ...
        assertArrayEquals(new int[] {6, 5, 1, 11, 10, 0, 5, 9}, PlatformAndroid.getDevicePreferredLanguageList());
        LocaleList.setDefault(LocaleList.forLanguageTags("de,pt-BR,it,ru,ja"));
        // Each of these five languages gives one ordinal, in the same order as the locales.
        assertArrayEquals(new int[] {2, 3, 4, 7, 8}, PlatformAndroid.getDevicePreferredLanguageList());
        // A language with no ordinal is dropped, so a Swedish-only list gives an empty array, not
        // a default.
        LocaleList.setDefault(new LocaleList(new Locale("sv", "SE")));
        assertEquals(0, PlatformAndroid.getDevicePreferredLanguageList().length);
    }

    @Test
    public void storedValuesLastAndTheReviewPageIsRememberedOnlyOnceOpened() {
        Game.launch();
        // A key never stored reads back as null.
        assertNull(PlatformAndroid.getValue("coins"));
        PlatformAndroid.storeValue("coins", "120");
        assertEquals("120", PlatformAndroid.getValue("coins"));

        // While activity checking is on, starting an intent nothing can handle fails, so the store
        // page and the URL both report false and the reviewed flag stays unset.
        shadowOf(app).checkActivities(true); // no store app on the device yet
        assertFalse(PlatformAndroid.openReviewPage());
        assertFalse(PlatformAndroid.hasReviewedApp());
        assertFalse(PlatformAndroid.openUrl("https://example.com/news"));

        shadowOf(app).checkActivities(false);
        // The reviewed flag is set only once the page has actually opened.
        assertTrue(PlatformAndroid.openReviewPage());
        Intent review = nextStarted();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), review.getDataString());
        assertTrue(PlatformAndroid.hasReviewedApp());
        // The flag is still set after a relaunch, so it is persisted.
        Game.launch(); // read back on a later launch
        assertTrue(PlatformAndroid.hasReviewedApp());
        // The update page uses the same store URI as the review page.
        assertTrue(PlatformAndroid.openUpdatePage());
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertTrue(PlatformAndroid.openUrl("https://example.com/news"));
        assertEquals("https://example.com/news", nextStarted().getDataString());

        // Creating a variant build makes it the current activity, so the review URI switches
        // scheme with the variant.
        Robolectric.buildActivity(AmazonBuild.class).create();
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), PlatformAndroid.getReviewPageURI());
        Robolectric.buildActivity(BazaarBuild.class).create();
        assertEquals("bazaar://details?id=" + app.getPackageName(), PlatformAndroid.getReviewPageURI());
        Robolectric.buildActivity(UnknownStoreBuild.class).create();
        assertEquals("", PlatformAndroid.getReviewPageURI());

        // The email goes out wrapped in a chooser, with the SENDTO intent in its EXTRA_INTENT and
        // the address as a mailto URI.
        PlatformAndroid.sendUserEmail("crew@example.com", "Ahoy", "Join me");
        Intent chooser = nextStarted();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:crew@example.com", email.getDataString());
        assertEquals("Ahoy", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void allowSleepTogglesKeepScreenOnFromTheUiThread() {
        Game.launch();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The window change only shows after the main looper idles; false sets FLAG_KEEP_SCREEN_ON
        // and true clears it.
        DeviceUtils.allowSleep(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(flags, ActivityLocator.activity.getWindow().getAttributes().flags & flags);
        DeviceUtils.allowSleep(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ActivityLocator.activity.getWindow().getAttributes().flags & flags);
    }
}
