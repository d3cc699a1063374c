/*
 * Stand-in for Singular's PostableWorker (net.singular.sdk.PostableWorker): a worker thread of its
 * own whose Handler, my_handler, runs the tasks posted to it in order.
 */
package net.singular.sdk;

import android.os.Handler;
import android.os.HandlerThread;

public class PostableWorker {
    public final Handler my_handler;

    public PostableWorker(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        my_handler = new Handler(thread.getLooper());
    }
}
