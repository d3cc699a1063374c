package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallador.match3pirates.Match3PiratesActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches the game's activity as Android does, and lets its threads run. */
public final class Game {
    private Game() {}

    /** The launcher activity through create, start, resume and visible. */
    public static ActivityController<Match3PiratesActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static ActivityController<Match3PiratesActivity> launch(Intent intent) {
        return Robolectric.buildActivity(Match3PiratesActivity.class, intent).setup();
    }

    /**
     * Runs what the GL thread has queued so far, then what the UI thread has; twice, so that work
     * either thread hands the other on the way is done too.
     */
    public static void settle() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(done::countDown);
            try {
                if (!done.await(10, TimeUnit.SECONDS))
                    throw new AssertionError("GL thread did not finish its events");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
