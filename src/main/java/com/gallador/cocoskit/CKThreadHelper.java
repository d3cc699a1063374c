/*
 * Implements ThreadHelper by sending GL work to the Cocos2dx surface view's render-thread queue
 * and UI work to the activity in ActivityLocator.activity, so both must be set before any call.
 */
package com.gallador.cocoskit;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CKThreadHelper implements ThreadHelper.ThreadHelperImpl
{
	@Override
	public void callOnGLThread(Runnable runnable)
	{
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(runnable);
	}

	@Override
	public void callOnUIThread(Runnable runnable)
	{
		ActivityLocator.activity.runOnUiThread(runnable);
	}

	@Override
	public void postDelayedOnGLThread(final Runnable runnable, int delayMillis)
	{
		// postDelayed waits on the view's UI-thread queue, and only after the delay is the
		// runnable handed to the GL thread.
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(runnable);
			}
		}, delayMillis);
	}
};
