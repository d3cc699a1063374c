/*
 * Stand-in for App Center's result callback (App Center's Android SDK; the code calls members it
 * keeps private). Receives the value of an AppCenterFuture.
 */
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T> {
    void accept(T value);
}
