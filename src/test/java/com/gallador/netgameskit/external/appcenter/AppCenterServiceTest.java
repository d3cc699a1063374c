/*
 * Tests AppCenterService's init, crash reporting and property calls against AppCenter and Crashes
 * classes whose fields (appSecret, userId, sent, sentProperties) the tests read directly. setUp
 * clears what those classes kept from earlier tests, saves the default uncaught-exception handler
 * and launches the game. tearDown restores the handler because the crash test replaces it.
 */
package com.gallador.netgameskit.external.appcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AppCenterServiceTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // App Center keeps what it sent per process.
        Crashes.getInstance().sent.clear();
        AppCenter.getInstance().sentProperties.clear();
        Game.launch();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Parses times in the format of java.util.Date.toString, such as "Mon Sep 14 12:26:40 UTC
     * 2020", into epoch seconds.
     */
    private static long seconds(String date) throws Exception {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date).getTime() / 1000;
    }

    @Test
    public void initStartsCrashesAndHandsTheMinidumpFolderToTheGame() {
        AppCenterService.init("app-secret");
        Game.settle();

        assertEquals("app-secret", AppCenter.getInstance().appSecret);
        List<NativeGame.Call> calls = NativeGame.callsTo("setupNativeCrashesListener");
        // Exactly one call, so init passes the folder to the game only once.
        assertEquals(1, calls.size());
        File folder = new File((String) calls.get(0).args[0]);
        assertTrue(folder.isDirectory());
        // The minidump folder must be an existing directory inside the app's files dir.
        assertTrue(folder.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertFalse(AppCenterService.didCrashLastSession());
        // Without a report the details stay empty.
        AppCenterService.AppCenterServiceCrashInfo none = AppCenterService.getLastSessionCrashDetails();
        // In the order reason, start time, crash time, all empty strings.
        assertEquals(List.of("", "", ""), List.of(none.crashReason, none.appStartTime, none.crashTime));
    }

    @Test
    public void aTestCrashIsReportedWithItsTimesAndTheCrashLogOnTheNextStart() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the platform's, which ends the process
        // Truncated to seconds like the reported times, so the bounds below hold within the same
        // second.
        long before = System.currentTimeMillis() / 1000;
        AppCenterService.init("app-secret");
        // Crashes on its own thread so the test thread survives, and join waits until the crash
        // has been recorded.
        Thread crashing = new Thread(AppCenterService::crash);
        crashing.start();
        crashing.join();
        long after = System.currentTimeMillis() / 1000;

        // The second init reads the previous session's crash, just as a relaunch would.
        AppCenterService.init("app-secret"); // the next start
        Game.settle();

        assertTrue(AppCenterService.didCrashLastSession());
        AppCenterService.AppCenterServiceCrashInfo info = AppCenterService.getLastSessionCrashDetails();
        assertTrue(info.crashReason, info.crashReason.contains("TestCrashException"));
        long started = seconds(info.appStartTime), crashed = seconds(info.crashTime);
        // Checks that the start time and crash time fall inside the test's window and in that
        // order.
        assertTrue(before <= started && started <= crashed && crashed <= after);

        assertEquals(1, Crashes.getInstance().sent.size());
        List<ErrorAttachmentLog> attachments = Crashes.getInstance().sent.values().iterator().next();
        assertEquals(1, attachments.size());
        assertEquals("crashLog.txt", attachments.get(0).fileName);
        assertEquals("text/plain", attachments.get(0).contentType);
        // The attachment holds exactly what getCrashLog returned, and it is empty here.
        assertArrayEquals(new byte[0], attachments.get(0).data); // the game's log, empty here
        // The game's crash log is fetched once for the one report.
        assertEquals(1, NativeGame.callsTo("getCrashLog").size());
    }

    @Test
    public void playerIdAndEachCustomPropertyAreSentAlone() {
        AppCenterService.init("app-secret");
        AppCenterService.setPlayerId("player-7");
        AppCenterService.setIntValue(12, "level");
        AppCenterService.setFloatValue(0.5f, "ratio");
        AppCenterService.setBoolValue(true, "payer");
        AppCenterService.setStringValue("red", "crew");

        assertEquals("player-7", AppCenter.getInstance().userId);
        List<String> sent = new ArrayList<>();
        for (CustomProperties p : AppCenter.getInstance().sentProperties)
            sent.add(p.properties.toString());
        // Each setter sends its own CustomProperties holding one entry, and the order of sending
        // is kept; 0.5f prints as "0.5".
        assertEquals(List.of("{level=12}", "{ratio=0.5}", "{payer=true}", "{crew=red}"), sent);
    }
}
