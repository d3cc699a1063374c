/*
 * Holds the one current Activity in a static field so other classes can reach it and its
 * application context; it stays null until setActivity is called.
 */
package com.gallador.ogk;

import android.app.Activity;
import android.content.Context;

public class ActivityLocator {

    public static Activity activity;

    public static Activity getActivity() { return activity; }
    /**
     * The cast assumes the stored activity is an ActivityExt.
     */
    public static ActivityExt getActivityExt() { return (ActivityExt) activity; }

    /**
     * Returns null when no activity has been set.
     */
    public static Context getAppContext()
    {
        if (activity != null)
            return activity.getApplicationContext();

        return null;
    }

    public static void setActivity(Activity a) {activity = a;}
}
