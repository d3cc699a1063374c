/*
 * Returns the URL unchanged and ignores the method, params, headers and body. HttpClient therefore
 * keeps the caller's URL as it is until another interceptor is installed.
 */
package com.fyber.fairbid.interceptor;

import androidx.annotation.NonNull;

import java.util.Map;

public final class DefaultRequestInterceptor implements RequestInterceptor {

    @NonNull
    @Override
    public final String interceptUrl(@NonNull String method, @NonNull String url,
                               @NonNull Map<String, String> params,
                               @NonNull Map<String, String> headers,
                               @NonNull String body) {
        return url;
    }
}
