/*
 * Checks that AdvertisingID looks up the device's advertising id on an AsyncTask and reports back
 * to native code exactly once. Background work is held in a paused executor, so each test sees the
 * empty id before the lookup, then runs the lookup and idles the main looper to deliver the
 * result. The tests cover a normal lookup, limited ad tracking and missing Play services.
 */
package com.gallador.cocoskit.utils.advertisingid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIDTest {
    // AsyncTask's background work runs here, one task at a time, when the test says so.
    private final PausedExecutorService background = new PausedExecutorService();
    private Activity activity;

    @Before
    public void setUp() {
        // The cached lookup result is static, so it is cleared to force a fresh lookup in each
        // test.
        AdvertisingID.adClientInfo = null;
        // Set before launch so that AsyncTasks from here on wait in the paused executor until
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Game.launch().get();
    }

    /** The native game asks for the id (on its GL thread); the lookup runs, then its result lands. */
    private void initAndLoad() throws Exception {
        // init runs on the GL thread and the test waits up to 10 seconds for it; until the
        // background lookup runs, the id reads as an empty string.
        FutureTask<Void> init = new FutureTask<>(AdvertisingID::init, null);
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(init);
        init.get(10, TimeUnit.SECONDS);
        assertEquals("", AdvertisingID.getAdvertisingID());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLoadsTheDevicesAdvertisingId() throws Exception {
        initAndLoad();
        List<NativeGame.Call> loaded = NativeGame.callsTo("nativeOnInfoLoaded");
        assertEquals(1, loaded.size());
        // The result is delivered on the test's own thread, the main looper idled above, and not
        // on the GL thread.
        assertEquals(Thread.currentThread().getName(), loaded.get(0).thread);
        assertEquals(AdvertisingIdClient.deviceId(activity), AdvertisingID.getAdvertisingID());
    }

    @Test
    public void limitedAdTrackingGivesNoId() throws Exception {
        // With tracking limited the lookup still reports, but the id stays empty.
        AdvertisingIdClient.setLimitAdTracking(activity, true);
        initAndLoad();
        assertEquals(1, NativeGame.callsTo("nativeOnInfoLoaded").size());
        assertEquals("", AdvertisingID.getAdvertisingID());
    }

    @Test
    public void failedLookupStillReportsAndGivesNoId() throws Exception {
        // When the lookup fails no info is cached, and the report still fires once.
        AdvertisingIdClient.setPlayServicesMissing(activity, true);
        initAndLoad();
        assertEquals(1, NativeGame.callsTo("nativeOnInfoLoaded").size());
        assertNull(AdvertisingID.adClientInfo);
        assertEquals("", AdvertisingID.getAdvertisingID());
    }
}
