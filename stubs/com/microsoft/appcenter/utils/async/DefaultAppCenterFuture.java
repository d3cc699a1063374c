/*
 * Stand-in for App Center's future (App Center's Android SDK): completed once with a value.
 */
package com.microsoft.appcenter.utils.async;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DefaultAppCenterFuture<T> implements AppCenterFuture<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<AppCenterConsumer<T>> consumers = new ArrayList<>();
    private T value;

    @Override
    public T get() {
        // An interrupt ends this wait; App Center's keeps waiting.
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return value;
    }

    @Override
    public synchronized void thenAccept(AppCenterConsumer<T> consumer) {
        if (done.getCount() == 0)
            post(consumer);
        else
            consumers.add(consumer);
    }

    public synchronized void complete(T value) {
        if (done.getCount() == 0)
            return;
        this.value = value;
        done.countDown();
        for (AppCenterConsumer<T> consumer : consumers)
            post(consumer);
        consumers.clear();
    }

    /**
     * Posts even from the UI thread, where App Center calls consumers directly.
     */
    private void post(AppCenterConsumer<T> consumer) {
        new Handler(Looper.getMainLooper()).post(() -> consumer.accept(value));
    }
}
