/*
 * Hook that HttpClient calls once per build with the method, URL, params, header copy and body.
 * The returned URL replaces the original one.
 */
package com.fyber.fairbid.interceptor;

import androidx.annotation.NonNull;

import java.util.Map;

public interface RequestInterceptor {

    @NonNull
    String interceptUrl(@NonNull String method, @NonNull String url,
                        @NonNull Map<String, String> params,
                        @NonNull Map<String, String> headers,
                        @NonNull String body);
}
