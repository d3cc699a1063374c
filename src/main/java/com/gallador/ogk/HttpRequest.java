/*
 * Runs one HTTP request for native code through OkHttp and serves as that request's asynchronous
 * callback. createRequest builds and enqueues the call and returns at once. Native code is then
 * told, by requestId, of the status and headers, each chunk of body bytes, and the end, or else of
 * one failure kind. All requests derive from one lazily built client with a 60-second read
 * timeout, and each gets its own connect timeout.
 */
package com.gallador.ogk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.ByteString;

public class HttpRequest implements Callback {

    public static HttpRequest createRequest(final int requestId,
                                            final String urlString,
                                            final String method,
                                            final String contentType,
                                            final String body,
                                            final String[]fields,
                                            final boolean useBasicAuth,
                                            final String basicAuthCredentials,
                                            final int timeout)
    {
        final HttpRequest result = new HttpRequest();
        result.requestId = requestId;
        RequestBody requestBody=null;
        // Only methods that permit a body get one, so for GET the body and contentType arguments
        // are ignored and the request body stays null.
        boolean canHaveRequestBody = HttpMethod.permitsRequestBody(method);
        if(canHaveRequestBody) {
            MediaType mediaType = MediaType.parse(contentType);
            requestBody = RequestBody.create(mediaType, body);
        }
        // fields alternates names and values, e.g. {"Accept","text/plain","X-Id","7"}; OkHttp
        // rejects an odd-length array with IllegalArgumentException.
        Headers.Builder headersBuilder = Headers.of(fields).newBuilder();

        if(useBasicAuth)
        {
            try {
                // Credentials are encoded as ISO-8859-1 bytes and then Base64, so "a:b" becomes
                // the header value "Basic YTpi".
                byte[] basicAuthBytes = basicAuthCredentials.getBytes("ISO-8859-1");
                ByteString basicAuth = ByteString.of(basicAuthBytes);
                String base64string = basicAuth.base64();

                headersBuilder.add("Authorization","Basic " + base64string );

            }
            catch (final UnsupportedEncodingException e)
            {}
        }

        Headers headers = headersBuilder.build();
        // newBuilder shares the default client's pool and settings; timeout is taken in seconds.
        OkHttpClient client = getHttpClient().newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).build();

        result.request = new Request.Builder()
                .method(method, requestBody)
                .url(urlString)
                .headers(headers)
                .build();

        Call call = client.newCall(result.request );

        // enqueue returns immediately, and onFailure or onResponse runs later on an OkHttp worker
        // thread.
        call.enqueue(result);


        return result;
    }

    public Request request=null;
    public int requestId = -1;

    //---------------------------------------------------------------

    static public OkHttpClient defaultClient = null;

    /**
     * Built on first use and reused by every later request as the base client.
     */
    static public OkHttpClient getHttpClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return defaultClient;
    }

    /**
     * Timeouts and unknown hosts get their own native calls, and every other IOException is
     * reported as an unknown failure.
     */
    @Override
    public void onFailure(Call call, IOException e) {

        if (e instanceof SocketTimeoutException) {
            // handle java.net.SocketTimeoutException
            this.connectionFailedTimeout(this.requestId);
        }
        else if(e instanceof UnknownHostException) {
            this.connectionFailedInvalidHost(this.requestId);
        }
        else {
            this.connectionFailedUnknown(this.requestId);
        }

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        Headers headers = response.headers();

        // Headers are copied in order into parallel arrays, and a repeated header name gives one
        // entry per value.
        String[] fieldKeys = new String[headers.size()];
        String[] fieldValues = new String[headers.size()];

        for (int i = 0;i<headers.size();i++) {
            fieldKeys[i]=headers.name(i);
            fieldValues[i]=headers.value(i);
        }

        // Native code learns the status code and headers before any body bytes arrive.
        this.connectionCreated(this.requestId,
                response.code(),
                fieldKeys,
                fieldValues);

        final long bufferSize = 1024;
        int nRead = 0;
        final byte[] buffer = new byte[(int)bufferSize];

        ResponseBody body = response.body();
        InputStream inStream = body.byteStream();

        try {
            // The same 1024-byte array is refilled on every read, so only the first nRead bytes of
            // each call are new. A 2500-byte body might arrive as 1024, 1024 and 452, though read
            // may return fewer bytes at a time.
            while ((nRead = inStream.read(buffer)) != -1) {
                // Pass along the number of bytes read into the buffer by this call
                this.dataReceived(this.requestId,buffer,nRead);
            }
        } catch (final IOException e) {
            // A read error ends the request as an unknown failure, and connectionFinished is then
            // not sent.
            this.connectionFailedUnknown(this.requestId);
            body.close();
            return;
        }

        body.close();

        // Sent only after the whole body was read and closed.
        this.connectionFinished(this.requestId);

    }

    public native void connectionCreated(int requestId, int code, String[] keys, String[] values);

    public native void dataReceived(int requestId, byte[] buffer, long count);

    public native void connectionFailedTimeout(int requestId);

    public native void connectionFailedServerDidNotRespond(int requestId);

    public native void connectionFailedInvalidHost(int requestId);

    public native void connectionFailedUnknown(int requestId);

    public native void connectionFinished(int requestId);

}
