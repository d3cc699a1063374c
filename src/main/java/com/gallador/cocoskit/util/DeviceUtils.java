package com.gallador.cocoskit.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

public class DeviceUtils {
    public static void allowSleep(final boolean canSleep)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Window w = ActivityLocator.activity.getWindow();
                if (canSleep) {
                    // Clearing FLAG_KEEP_SCREEN_ON lets the screen time out normally. Adding it
                    // keeps the screen on while this window is visible.
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        };
        // Window flags are changed from the UI thread. The runnable captures the final canSleep
        // value.
        ThreadHelper.impl.callOnUIThread(runnable);
    }

    /**
     * Returns the amount of memory that is being used on the JRE.
     * No extra allocation should occur after calling this method.
     */
    public static int getCurrentMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();

        // 1048576 is 1024 * 1024 bytes. Integer division truncates, so 3,500,000 bytes used gives
        // 3 MB.
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        return (int) usedMemInMB;
    }

    /**
     * Returns the device manufacturer and model, separated by a comma.
     *
     * @return Returns the device manufacturer and model.
     */
    public static String getDeviceId() {
        // For example, MANUFACTURER "maker" and MODEL "m1" give "maker,m1".
        String deviceId = "";
        deviceId += Build.MANUFACTURER;
        deviceId += ",";
        deviceId += Build.MODEL;
        return deviceId;
    }

    /**
     * Returns the potential amount of memory that is available for the application to allocate when requested.
     * No extra allocation should occur after calling this method.
     */
    public static int getPotentialMemory() {
        Runtime runtime = Runtime.getRuntime();
        // This is the heap ceiling in MB, truncated the same way. It is the limit the heap may
        // grow to, not the free memory.
        long maxMemoryMB = runtime.maxMemory() / 1048576L;
        return (int) maxMemoryMB;
    }

    /**
     * Returns the ammount of memory that the whole OS has.
     * No extra allocation should occur after calling this method.
     */
    @SuppressLint("NewApi")
    public static int getTotalSystemMemory() {
        ActivityManager actManager = (ActivityManager) ActivityLocator.activity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes and is truncated to whole MB. The lint check is suppressed because
        // totalMem is not present on the oldest API levels.
        return (int)(memInfo.totalMem / 1048576L);
    }

    /**
     * Checks whether or not the Android OS can handle Emoji
     */
    public static boolean supportsEmoji()
    { 
        // KITKAT is API level 19.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
