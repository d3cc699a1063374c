/*
 * Stand-in for the Cocos2d-x engine's game view. Events queued with queueEvent run in order on a
 * GL thread of its own. While resumed it draws frames there (the game itself is absent, so a
 * frame draws nothing); after the first one it tells the activity, on the UI thread, as the real
 * renderer does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.gallador.ogk.ActivityExt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends SurfaceView {
    public static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    private final Activity activity;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private boolean firstFrameDrawn;

    public Cocos2dxGLSurfaceView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void queueEvent(final Runnable event) {
        glThread.execute(() -> {
            try {
                event.run();
            } catch (RuntimeException e) {
                Log.e("Cocos2dxGLSurfaceView", "GL event failed", e);
            }
        });
    }

    public void onResume() {
        queueEvent(this::drawFrame);
    }

    public void onPause() {
    }

    private void drawFrame() {
        if (firstFrameDrawn)
            return;
        firstFrameDrawn = true;
        activity.runOnUiThread(() -> ((ActivityExt) activity).onFirstFrameDrawn());
    }
}
