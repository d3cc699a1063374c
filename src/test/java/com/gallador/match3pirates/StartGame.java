package com.gallador.match3pirates;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.gallador.netgameskit.external.adjust.AdjustApplication;

import devicecontacts.AddressBookProvider;

import nativegame.NativeGame;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does Android's part and no more. Robolectric creates the application the manifest
 * names and launches the launcher activity; then this prints what the engine stand-in received.
 * Run it with README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdjustApplication.class)
public class StartGame {
    @Test
    public void start() throws InterruptedException {
        // The device's contacts provider, as a device has it (an empty address book).
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Match3PiratesActivity> controller =
                Robolectric.buildActivity(Match3PiratesActivity.class, launch).create();
        Match3PiratesActivity activity = controller.get();
        System.out.println("created: " + activity.getClass().getName() + ", splash showing: " + (activity.splashView != null));
        controller.start().resume().visible();

        // Let the engine's GL thread draw its first frame and the UI thread take its report, and
        // what either hands the other on the way (the Play Games sign-in) run.
        for (int round = 0; round < 2; round++) {
            CountDownLatch frame = new CountDownLatch(1);
            Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(frame::countDown);
            frame.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("splash showing after the first frame: " + (activity.splashView != null));
        System.out.println("the engine received:");
        for (NativeGame.Call call : NativeGame.calls)
            System.out.println("  " + call);
    }
}
