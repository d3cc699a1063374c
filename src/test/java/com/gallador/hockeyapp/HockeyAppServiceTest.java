/*
 * Tests HockeyAppService.init in a launched game: it plants minidumps under files/dumps, one
 * subfolder per app version, then checks what the service reports about the last session and what
 * it passes to the engine. A static block sends all https in the run through a local MockWebServer
 * proxy that answers 502 and records each request line into proxied. The first test polls proxied
 * to see the upload attempt. setUp clears HockeySDK's static session state and saves the default
 * uncaught-exception handler, and tearDown puts that handler back because one test replaces it.
 */
package com.gallador.hockeyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallador.match3pirates.Match3PiratesActivity;
import com.gallador.ogk.ServicesManager;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.metrics.MetricsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppServiceTest {
    /**
     * Passed unchanged to every init call; no test inspects its value.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Static so the static proxy's dispatcher can fill it, and it is never cleared, so it may
     * still hold request lines from earlier tests; readers skip lines they don't want.
     */
    private static final BlockingQueue<String> proxied = new LinkedBlockingQueue<>();

    // HockeySDK uploads crashes and metrics over https, some on timers that fire after a test
    // ends: for the rest of the run all https goes through a local proxy that refuses every
    // tunnel, so nothing reaches a real host on any machine.
    static {
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A request line here looks like "CONNECT host:443 HTTP/1.1", which is the form
                // the upload test matches on.
                proxied.add(request.getRequestLine());
                // A 502 reply to CONNECT makes the client's tunnel setup fail, so the request body
                // never leaves the machine.
                return new MockResponse().setResponseCode(502);
            }
        });
        try {
            proxy.start();
        } catch (Exception e) {
            // If the proxy can't start, the class fails to load, so no test runs with https going
            // out directly.
            throw new ExceptionInInitializerError(e);
        }
        // These are JVM-wide properties that HttpURLConnection reads on each new connection, so
        // they also cover timers that fire after a test has ended.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service gets this path and its per-version child as breakpad's two folders, as the first
     * test asserts.
     */
    private final File dumps = new File(app.getFilesDir(), "dumps");
    private Thread.UncaughtExceptionHandler handler;
    /**
     * The installed versionCode as a string, which names the current build's dump folder:
     * versionCode 42 would give dumps/42.
     */
    private String version;

    @Before
    public void setUp() throws Exception {
        // HockeySDK keeps its session start and metrics per process.
        ReflectionHelpers.setStaticField(CrashManager.class, "initializeTimestamp", 0L);
        // Clearing the singleton lets metricsAreRegisteredOnResume see a first registration, not
        // one left over from an earlier test.
        ReflectionHelpers.setStaticField(MetricsManager.class, "instance", null);
        handler = Thread.getDefaultUncaughtExceptionHandler();
        version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Writes a four-byte file at dumps/<folder>/<modified>.dmp and creates the folder first,
     * because it may not exist: dump("41", 1_600_000_000_000L) gives dumps/41/1600000000000.dmp.
     */
    private File dump(String folder, long modified) throws Exception {
        File dump = new File(dumps, folder + "/" + modified + ".dmp");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), new byte[] {'M', 'D', 'M', 'P'});
        // The time is in milliseconds, and the service reports it in seconds: 1_600_000_000_000 ms
        // comes back as 1_600_000_000.
        dump.setLastModified(modified);
        return dump;
    }

    @Test
    public void initFindsAnOldDumpRecordsItAndItsUploadFailsLocally() throws Exception {
        Game.launch();
        File dump = dump("41", 1_600_000_000_000L);

        HockeyAppService service = HockeyAppService.init(KEY);

        assertSame(service, ServicesManager.getInstance().getService(HockeyAppService.class));
        List<NativeGame.Call> breakpad = NativeGame.callsTo("setUpBreakpad");
        // The first argument is the dumps root and the second is the folder for the running
        // version.
        assertArrayEquals(new Object[] {dumps.getPath(), dumps.getPath() + "/" + version}, breakpad.get(0).args);
        assertTrue(service.didCrashLastSession());
        assertEquals(1_600_000_000L, service.getLastCrashTime());
        // The crash version is taken from the name of the folder that holds the dump, not from the
        // running build.
        assertEquals("41", service.getAppCrashVersion());
        assertEquals("Native", service.getAppCrashReason());
        // No session start has been recorded in this test before init, so the start time comes
        // back as -1.
        assertEquals(-1, service.getAppStartTime());

        // The upload heads for HockeyApp's server, which can't be reached: the dump stays for a
        // later start and its log goes.
        String line;
        // Each poll waits up to 10 s. Lines for other hosts are skipped, and a null (timeout) ends
        // the loop so the assertion below fails.
        do
            line = proxied.poll(10, TimeUnit.SECONDS);
        while (line != null && !line.startsWith("CONNECT rink.hockeyapp.net:443 "));
        assertNotNull("no upload", line);
        // Waits up to 200 × 50 ms = 10 s for the failed upload to delete its .faketrace log files.
        for (int i = 0; i < 200 && app.getFilesDir().list((d, n) -> n.endsWith(".faketrace")).length > 0; i++)
            Thread.sleep(50);
        assertEquals(0, app.getFilesDir().list((d, n) -> n.endsWith(".faketrace")).length);
        // A failed upload keeps the dump, so a later start can send it again.
        assertTrue(dump.exists());
    }

    @Test
    public void nextLaunchReadsBackTheSessionStartAndEmptyOldFoldersGo() throws Exception {
        Game.launch();
        // Folder "40" is empty and for another version, so init should remove it; the empty folder
        // for the running version should stay.
        new File(dumps, "40").mkdirs();
        new File(dumps, version).mkdirs();

        HockeyAppService first = HockeyAppService.init(KEY);

        assertFalse(first.didCrashLastSession());
        assertEquals(-1, first.getLastCrashTime());
        assertEquals(-1, first.getAppStartTime());
        assertEquals("", first.getAppCrashVersion());
        assertEquals("", first.getAppCrashReason());
        assertFalse(new File(dumps, "40").exists());
        assertTrue(new File(dumps, version).exists());

        // The session ends in a native crash, which the engine's breakpad writes as a dump.
        long started = CrashManager.getInitializeTimestamp() / 1000;
        // A dump in the running version's folder, stamped now, stands for this session's native
        // crash.
        dump(version, System.currentTimeMillis());
        // A second init plays the part of the next launch and reads back what the first one wrote.
        HockeyAppService next = HockeyAppService.init(KEY);

        assertEquals(started, next.getAppStartTime());
        assertEquals(version, next.getAppCrashVersion());
    }

    @Test
    public void aJavaCrashOfTheLastSessionReplacesTheNativeDetails() throws Exception {
        Game.launch();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the platform's, which ends the process
        HockeyAppService.init(KEY);
        long started = CrashManager.getInitializeTimestamp() / 1000;
        // An older native dump is also present, yet the Java crash details must win over it.
        dump("41", 1_600_000_000_000L);
        long before = System.currentTimeMillis() / 1000;
        // The exception is thrown on its own thread so the test thread survives, and join waits
        // until the crash has been handled before the next init reads it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("out of rum");
        });
        crashing.start();
        crashing.join();

        HockeyAppService next = HockeyAppService.init(KEY);

        // Only the start is checked, since the reason may continue past the exception message.
        assertTrue(next.getAppCrashReason().startsWith("java.lang.IllegalStateException: out of rum"));
        assertEquals(version, next.getAppCrashVersion());
        // In seconds, as the native details and the session file are.
        assertTrue(next.getLastCrashTime() >= before && next.getLastCrashTime() <= System.currentTimeMillis() / 1000);
        assertEquals(started, next.getAppStartTime());
    }

    @Test
    public void metricsAreRegisteredOnResume() {
        // The controller is kept so the test can drive pause and resume.
        ActivityController<Match3PiratesActivity> game = Game.launch();
        HockeyAppService.init(KEY);
        // Metrics are not registered during init, only later.
        assertEquals(0, telemetryCallbacks());

        game.pause().resume();
        // A second pause/resume must not add a second callback, so the count stays at 1.
        game.pause().resume();
        assertEquals(1, telemetryCallbacks());
    }

    /**
     * Counts the entries in the Application's private mActivityLifecycleCallbacks list whose class
     * name starts with MetricsManager's name, which also matches its nested and anonymous classes
     * (names with a "$" suffix).
     */
    private int telemetryCallbacks() {
        int n = 0;
        for (Object c : ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks"))
            if (c.getClass().getName().startsWith(MetricsManager.class.getName()))
                n++;
        return n;
    }
}
