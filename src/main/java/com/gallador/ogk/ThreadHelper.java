/*
 * Static entry point that passes runnables to the ThreadHelperImpl set by setImpl; setImpl must
 * run first, or each call throws NullPointerException on the null impl.
 */
package com.gallador.ogk;

public class ThreadHelper {

    public static ThreadHelperImpl impl;

    public static void callOnGLThread(Runnable r) {
        impl.callOnGLThread(r);
    }

    public static void callOnUIThread(Runnable r) {
        impl.callOnUIThread(r);
    }

    public static void postDelayedOnGLThread(Runnable r, int delayMillis) { impl.postDelayedOnGLThread(r, delayMillis);  }

    public static void setImpl(ThreadHelperImpl impl) {
        ThreadHelper.impl = impl;
    }

    public interface ThreadHelperImpl {
        void callOnGLThread(Runnable r);
        void callOnUIThread(Runnable r);
        void postDelayedOnGLThread(Runnable r, int delayMillis);
    }
}
