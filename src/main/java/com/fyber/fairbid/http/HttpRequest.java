/*
 * Runs one HTTP exchange over HttpURLConnection and turns it into a Response, optionally passing
 * the stream and the outcome to a ResponseCallback. Instances are built by HttpRequestBuilder and
 * are Callables: submit hands them to an ExecutorService, call goes to dispatch, dispatch runs
 * performRequest and then reports to the callback. performRequest sets timeouts, User-Agent,
 * Content-Type, headers and cookies, and writes a POST body when there is one. It then stores the
 * returned cookies in the WebView CookieManager and lets the callback read the body. The
 * connection field is per-instance state, so two runs of one instance at the same time would share
 * it.
 */
package com.fyber.fairbid.http;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.io.StreamUtils;
import com.fyber.fairbid.request.UserAgentProvider;
import com.fyber.fairbid.network.response.Response;
import com.fyber.fairbid.network.response.ResponseCallback;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

public final class HttpRequest<V> implements Callable<Response<V>>  {
    public final URL url;
    public final String contentType;
    public final String body;
    public final Map<String, String> headers;
    public final ResponseCallback<V> callback;
    public final boolean useCookies;
    public final UserAgentProvider userAgentProvider;

    /**
     * Set inside performRequest and used by its error path to read the error stream. It is
     * disconnected in the finally block on every path that opened it.
     */
    public HttpURLConnection connection;

    private HttpRequest(HttpRequestBuilder<V> builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.headers = builder.headers;
        this.callback = builder.callback;
        this.useCookies = builder.useCookies;
        this.userAgentProvider = builder.userAgentProvider;
    }

    /**
     * Performs the request and, if a {@link ResponseCallback} is associated with this request,
     * reports the outcome to its onSuccess / onError callbacks.
     */
    @NonNull
    private Response<V> dispatch() throws IOException {
        Response<V> response = performRequest();
        if (callback != null) {
            try {
                // Only status codes 200 to 299 count as success. For example, 204 goes to
                // onSuccess and 404 goes to onError with the server's error text.
                boolean requestSuccessful = response.statusCode >= 200 && response.statusCode < 300;
                if (requestSuccessful) {
                    callback.onSuccess(response.statusCode, response.headers, response.result);
                } else {
                    callback.onError(response.statusCode, response.headers, response.errorMessage,
                            new Exception("Request was not successful"));
                }
            } catch (Exception e) {
                // If onSuccess or onError itself throws, the failure is reported again through
                // onError with 404 and an empty header map. An exception thrown by that second
                // onError call propagates to the caller.
                Logger.error("HttpConnection - An error occurred, aborting the request... - " +
                        e.getMessage(), e);
                callback.onError(HttpURLConnection.HTTP_NOT_FOUND,
                        Collections.<String, List<String>>emptyMap(),
                        "Error retrieving network response", e);
            }
        }
        return response;
    }

    @NonNull
    private Response<V> performRequest() throws IOException {
        // A null URL returns an empty Response without opening a connection.
        if (url == null) {
            return new Response.ResponseBuilder<V>().build();
        }
        Response.ResponseBuilder<V> builder = new Response.ResponseBuilder<V>();
        InputStream is = null;
        try {
            connection = (HttpURLConnection)url.openConnection();

            // Connecting and reading can each wait up to 60 seconds.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            if (userAgentProvider != null) {
                String userAgent = userAgentProvider.getUserAgent();
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
            }
            // Skipped for an empty content type, so no Content-Type header is sent in that case.
            if (!TextUtils.isEmpty(contentType))
                connection.setRequestProperty("Content-Type", contentType);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Null header values are sent as empty strings. addRequestProperty keeps earlier
                // values for the same key rather than replacing them.
                String val = (entry.getValue() == null ? "" : entry.getValue());
                connection.addRequestProperty(entry.getKey(), val);
            }

            if (useCookies) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Reads from the WebView cookie store, so these cookies are shared with WebViews
                // in the same app.
                String cookie = cookieManager.getCookie(url.getHost());
                if (!TextUtils.isEmpty(cookie)) {
                    connection.addRequestProperty("Cookie", cookie);
                }
            }

            // A non-empty body turns the request into a POST. Otherwise HttpURLConnection's
            // default GET is used.
            if (!TextUtils.isEmpty(body)) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // The length is the UTF-8 byte count, not the character count. For example, "é" is
                // one character but two bytes, and the length must match what the writer below
                // sends.
                connection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

                OutputStream out = connection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"));
                try {
                    writer.write(body);
                } finally {
                    // Closing the writer flushes the body, so it is fully sent before the response
                    // headers are read below.
                    writer.close();
                    out.close();
                }
            }

            // Reading the header fields completes the request and waits for the response headers.
            // This local map shadows the request headers field for the rest of the method.
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (useCookies) {
                // Retrieve the cookies
                List<String> headerCookies = new ArrayList<String>();
                // Set-Cookie and Set-Cookie2 values are merged and saved so later requests can
                // send them back.
                headerCookies.addAll(getHeaderValues(headers, "Set-Cookie"));
                headerCookies.addAll(getHeaderValues(headers, "Set-Cookie2"));
                storeCookies(url, headerCookies);
            }

            // The status is recorded before the body is read. If an error status makes
            // getInputStream throw, its code still reaches the Response.
            builder.statusCode = connection.getResponseCode();
            builder.headers = headers;

            // Without a callback the response body is never read and result stays unset.
            if (this.callback != null) {
                List<String> contentEncoding = getHeaderValues(headers, "Content-Encoding");
                if (contentEncoding.contains("gzip")) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                // The callback turns the stream into the typed result. The stream is closed in the
                // finally block, so process must finish reading before it returns.
                builder.result = this.callback.process(is);
            }
        } catch (Exception e) {
            Logger.error("HttpConnection - There was an error with the connection - " + e.getMessage(), e);
            // When a connection exists, the server's error body, if any, becomes errorMessage. If
            // openConnection itself failed, the response is marked 500 with a generic message
            // instead.
            if (connection != null) {
                InputStream es = connection.getErrorStream();
                if (es != null) {
                    try {
                        builder.errorMessage = StreamUtils.readString(es);
                    } catch (IOException e1) {
                        builder.errorMessage = e1.getMessage();
                    } finally {
                        es.close();
                    }
                }
            } else {
                builder.statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                builder.errorMessage = "Unknown error";
            }
        } finally {
            // Both the stream and the connection are released whether or not an error occurred. An
            // IOException from close here propagates to the caller.
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return builder.build();
    }

    @NonNull
    public final Future<Response<V>> submit(@NonNull ExecutorService executorService) {
        // The executor runs call on its own thread, and the Future yields the same Response the
        // callback was given.
        return executorService.submit(this);
    }

    @Override
    public final Response<V> call() throws Exception {
        return dispatch();
    }

    /**
     * Holds request settings in public fields. build passes their references to HttpRequest, so
     * the header map is shared with the built request, not copied.
     */
    public static final class HttpRequestBuilder<T> {

        public final URL url;

        @NonNull
        public String body;

        @NonNull
        public Map<String, String> headers;

        @NonNull
        public String contentType;

        @Nullable
        public ResponseCallback<T> callback;

        public boolean useCookies;

        @NonNull
        public UserAgentProvider userAgentProvider;

        /**
         * Starts with an empty mutable header map and cookies off. A null URL makes the built
         * request return an empty Response without connecting.
         */
        public HttpRequestBuilder(@Nullable URL url) {
            this.headers = new HashMap<>();
            this.useCookies = false;
            this.url = url;
        }

        @NonNull
        public HttpRequestBuilder<T> addHeader(@NonNull String key, @Nullable String value) {
            // Null or empty keys are ignored. Null values are kept and later sent as empty
            // strings.
            if (!TextUtils.isEmpty(key)) {
                headers.put(key, value);
            }
            return this;
        }

        @NonNull
        public HttpRequest<T> build() {
            return new HttpRequest<>(this);
        }
    }

    @NonNull
    public static List<String> getHeaderValues(@NonNull Map<String, List<String>> headers,
                                                @NonNull String key) {
        // Returns an empty list instead of null for a missing header, so callers can use addAll or
        // contains without a null check.
        List<String> values = headers.get(key);
        return values != null ? values : Collections.<String>emptyList();
    }

    @SuppressWarnings("deprecation")
    public static void storeCookies(@NonNull URL url, @NonNull List<String> cookies) {
        final CookieManager cookieManager = CookieManager.getInstance();

        String uri = url.toString();
        for (String cookie : cookies) {
            cookieManager.setCookie(uri, cookie);
        }
        // On API 21 and later the cookies are persisted with flush; older versions use the
        // deprecated CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
