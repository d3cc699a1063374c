/*
 * Stand-in for App Center's asynchronous result (App Center's Android SDK).
 */
package com.microsoft.appcenter.utils.async;

public interface AppCenterFuture<T> {
    /** Waits for the value. */
    T get();

    /** Hands the value to the consumer on the UI thread once it is known. */
    void thenAccept(AppCenterConsumer<T> consumer);
}
