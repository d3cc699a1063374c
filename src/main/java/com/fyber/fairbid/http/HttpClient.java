/*
 * Sets the process-wide defaults for outgoing HTTP calls and provides a fluent builder that turns
 * a URL, body, headers and params into an HttpRequest. A caller gets a RequestBuilder from
 * newRequest, sets its public fields or calls setBody and setCallback, then calls build. build
 * works on a copy of the headers and may add a computed extras header. It chooses GET or POST from
 * the body text, passes the URL through the shared interceptor, logs the request and hands the
 * values to HttpRequest.HttpRequestBuilder. The interceptor is static, so replacing it changes
 * every later build in the process.
 */
package com.fyber.fairbid.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.DeviceUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.network.UrlBuilder;
import com.fyber.fairbid.interceptor.DefaultRequestInterceptor;
import com.fyber.fairbid.interceptor.RequestInterceptor;
import com.fyber.fairbid.request.DefaultUserAgentProvider;
import com.fyber.fairbid.request.EmptyRequestBody;
import com.fyber.fairbid.network.request.RequestBody;
import com.fyber.fairbid.request.UserAgentProvider;
import com.fyber.fairbid.network.response.ResponseCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpClient {
    /**
     * Shared instance that every new RequestBuilder starts with as its body.
     */
    public static final RequestBody defaultBody = new EmptyRequestBody();

    public static final UserAgentProvider userAgentProvider = new DefaultUserAgentProvider();

    /**
     * Immutable empty map that builders point at until a caller assigns a new one. Calling put on
     * it throws UnsupportedOperationException, so callers must replace the map rather than add to
     * it.
     */
    public static final Map<String, String> defaultHeaders = Collections.emptyMap();

    public static final Map<String, String> defaultParams = Collections.emptyMap();

    /**
     * Read by every RequestBuilder.build at build time, so a replacement set through
     * setRequestInterceptor applies to all requests built afterwards.
     */
    public static RequestInterceptor requestInterceptor = new DefaultRequestInterceptor();

    public static RequestBody getDefaultBody() {
        return defaultBody;
    }

    public static Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public static Map<String, String> getDefaultParams() {
        return defaultParams;
    }

    public static UserAgentProvider getUserAgentProvider() {
        return userAgentProvider;
    }

    public static void setRequestInterceptor(@NonNull RequestInterceptor requestInterceptor) {
        // The NonNull annotation is not enforced at runtime, so this check is what keeps a null
        // interceptor out and stops build from failing on it later.
        if (requestInterceptor == null) {
            throw new IllegalArgumentException("Interceptor cannot be null");
        }
        HttpClient.requestInterceptor = requestInterceptor;
    }

    public static RequestInterceptor getRequestInterceptor() {
        return requestInterceptor;
    }

    @NonNull
    public static <V> RequestBuilder<V> newRequest(@NonNull String url) {
        return new RequestBuilder<>(url);
    }

    /**
     * Mutable configuration for one request, whose public fields may be set directly. V is the
     * type the callback produces from the response stream.
     */
    public static final class RequestBuilder<V> {

        @NonNull
        public final String url;

        @NonNull
        public String scheme = "https";

        @NonNull
        public String contentType = "text/plain; charset=UTF-8";

        @Nullable
        public ResponseCallback<V> callback;

        @NonNull
        public RequestBody body;

        @NonNull
        public Map<String, String> headers;

        @NonNull
        public Map<String, String> params;

        @NonNull
        public UserAgentProvider userAgentProvider;

        /**
         * When true, build adds an extras header computed from the URL and the text of the header
         * map.
         */
        public boolean includeExtras = false;

        /**
         * Private, so instances come only from newRequest. The fields start on the shared
         * defaults, so the default maps are shared by reference until a caller replaces them.
         */
        private RequestBuilder(@NonNull String url) {
            this.body = HttpClient.defaultBody;
            this.headers = HttpClient.defaultHeaders;
            this.params = HttpClient.defaultParams;
            this.userAgentProvider = HttpClient.userAgentProvider;
            this.url = url;
        }

        @NonNull
        public final RequestBuilder<V> setBody(
                @NonNull RequestBody body) {
            this.body = body;
            // Keeps the content type in step with the body. For example, a JsonBody gives
            // application/json; charset=UTF-8.
            this.contentType = body.getContentType();
            return this;
        }

        @NonNull
        public final RequestBuilder<V> setCallback(
                @NonNull ResponseCallback<V> callback) {
            this.callback = callback;
            return this;
        }

        @NonNull
        public final HttpRequest<V> build() {

            // Uses a fresh copy so the extras header and any change the interceptor makes never
            // reach this.headers or the shared empty default.
            Map<String, String> finalHeaders = new HashMap<>(this.headers);

            if (this.includeExtras) {
                // The input is the URL, a question mark and the map's toString. For example, url
                // plus ?{a=b} gives "url?{a=b}". It is built from this.headers, not from
                // finalHeaders.
                String extras = url + "?" + this.headers;
                finalHeaders.put("extras", DeviceUtils.computeExtras(extras));
            }

            String body = this.body.getBody();

            // A null or empty body means GET and anything else means POST. HttpRequest makes the
            // same test when it decides whether to write a body.
            String method = TextUtils.isEmpty(body) ? "GET" : "POST";
            // The interceptor may rewrite the URL and receives the params, the working header copy
            // and the body. The default interceptor returns the URL unchanged.
            String modifiedUrl = requestInterceptor.interceptUrl(method, url, this.params,
                    finalHeaders, body);

            logRequest(method, modifiedUrl, finalHeaders, body);

            URL fullUrl;
            try {
                // finalHeaders are used here to build the URL and are not added as request headers
                // below. The HttpRequestBuilder's own header map starts empty.
                fullUrl = UrlBuilder.build(modifiedUrl, finalHeaders, scheme);
            } catch (MalformedURLException e) {
                // A malformed URL yields a request with a null URL and no callback. Running it
                // returns an empty Response without any network call.
                return new HttpRequest.HttpRequestBuilder<V>(null).build();
            }

            Logger.automation("HttpClient - " + method + ": " + fullUrl.toString());

            HttpRequest.HttpRequestBuilder<V> builder =
                    new HttpRequest.HttpRequestBuilder<V>(fullUrl);
            builder.body = this.body.getBody();
            builder.contentType = this.body.getContentType();
            // the content type set on this builder takes precedence over the body's
            builder.contentType = this.contentType;
            // Asks for gzip. HttpRequest decompresses the body when the response's
            // Content-Encoding list contains gzip.
            builder = builder.addHeader("Accept-Encoding", "gzip");
            // The params are sent as request headers, not as query parameters.
            builder.headers.putAll(this.params);
            // Every request built here reads and stores cookies in the shared cookie store.
            builder.useCookies = true;
            builder.callback = this.callback;
            builder.userAgentProvider = this.userAgentProvider;

            // When this system property holds a non-empty value, that value is forwarded as an
            // extra request header.
            String mocknetResponseId = System.getProperty(
                    "fairbid.exchange.testEnvironmentConfiguration.response");

            if (!TextUtils.isEmpty(mocknetResponseId)) {
                builder.addHeader("mockadnetworkresponseid", mocknetResponseId);
            }

            return builder.build();
        }
    }

    /**
     * Writes a debug line for the request. GET shows the headers after a question mark like a
     * query string, and POST puts the headers and the body on separate lines. Any other method is
     * logged as unsupported.
     */
    public static void logRequest(String method, String url, Map<String, String> headers,
            String body) {
        switch (method) {
            case "GET":
                Logger.debug("HttpClient" + String.format(
                        " - HTTP %s %s?%s",
                        method, url, headers
                ));
                break;
            case "POST":
                Logger.debug("HttpClient" + String.format(
                        " - HTTP %s %s\n%s\n%s",
                        method, url, headers, body
                ));
                break;
            default:
                Logger.debug("HttpClient - Unsupported method - " + method);
                break;
        }
    }
}
