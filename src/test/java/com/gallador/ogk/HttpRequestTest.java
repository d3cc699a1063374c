/*
 * Checks the HTTP bridge the game calls. createRequest takes a request id, URL, method, content
 * type, body, a flat name/value header array and basic-auth credentials, and reports back through
 * native calls keyed by that id. A MockWebServer answers each request, and outcome polls the
 * recorded calls until a finish or a failure appears for the id. A response shows up as
 * connectionCreated with its status and header arrays, dataReceived chunks, and
 * connectionFinished.
 */
package com.gallador.ogk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nativegame.NativeGame;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // defaultClient is static, so it is cleared to stop a client built or replaced by an
        // earlier test, such as the short-timeout one, from carrying over.
        HttpRequest.defaultClient = null;
        server.start();
        Game.launch();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Waits for the request's last report, a finish or a failure, and gives its method name. */
    private static String outcome(int requestId) throws InterruptedException {
        // Polls every 20 ms for up to 15 s. It compares the first argument with the boxed
        // requestId using equals, and returns the method name of the first match.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (NativeGame.Call call : NativeGame.calls)
                if ((call.method.equals("connectionFinished") || call.method.startsWith("connectionFailed"))
                        && call.args[0].equals(requestId))
                    return call.method;
            Thread.sleep(20);
        }
        throw new AssertionError("request " + requestId + " never ended");
    }

    @Test
    public void getWithHeadersAndBasicAuthReportsStatusHeadersAndBodyInChunks() throws Exception {
        // The 2500 bytes repeat a to z. Since no chunk may exceed 1024 bytes, the body must arrive
        // in at least three dataReceived calls, for example 1024 + 1024 + 452.
        byte[] body = new byte[2500];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) ('a' + i % 26);
        server.enqueue(new MockResponse().setResponseCode(201).addHeader("X-Crew", "pirates")
                .setBody(new okio.Buffer().write(body)));

        // The header array is flat, name then value, so this sends one header, Accept.
        HttpRequest.createRequest(4, server.url("/map").toString(), "GET", "", "",
                new String[] {"Accept", "text/plain"}, true, "user:pass", 10);
        assertEquals("connectionFinished", outcome(4));

        RecordedRequest sent = server.takeRequest();
        assertEquals("GET /map HTTP/1.1", sent.getRequestLine());
        assertEquals("text/plain", sent.getHeader("Accept"));
        assertEquals("Basic dXNlcjpwYXNz", sent.getHeader("Authorization"));

        NativeGame.Call created = NativeGame.callsTo("connectionCreated").get(0);
        assertEquals(201, created.args[1]);
        // The header keys and values come as parallel arrays, so a header's value sits at the same
        // index as its key.
        List<String> keys = Arrays.asList((String[]) created.args[2]);
        assertEquals("pirates", ((String[]) created.args[3])[keys.indexOf("X-Crew")]);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (NativeGame.Call chunk : NativeGame.callsTo("dataReceived")) {
            // The third argument tells how many bytes of the buffer are filled, so only that many
            // are appended.
            long count = (Long) chunk.args[2];
            assertTrue(count <= 1024);
            received.write((byte[]) chunk.args[1], 0, (int) count);
        }
        assertArrayEquals(body, received.toByteArray());
    }

    @Test
    public void postSendsItsBodyAndContentType() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        HttpRequest.createRequest(5, server.url("/save").toString(), "POST", "application/json", "{\"gold\":3}",
                new String[0], false, null, 10);
        assertEquals("connectionFinished", outcome(5));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("{\"gold\":3}", sent.getBody().readUtf8());
        // Only the start is compared, because the client may append a charset to the content type.
        assertTrue(sent.getHeader("Content-Type").startsWith("application/json"));
        // With the auth flag false and no credentials, no Authorization header is sent.
        assertEquals(null, sent.getHeader("Authorization"));
    }

    @Test
    public void failuresAreReportedByKind() throws Exception {
        // The .invalid top-level domain never resolves, so the lookup fails and is reported as
        // connectionFailedInvalidHost.
        HttpRequest.createRequest(6, "http://no-such-host.invalid/", "GET", "", "", new String[0], false, null, 5);
        assertEquals("connectionFailedInvalidHost", outcome(6));

        // A server that stops answering: the shared client's read timeout (60 s) shortened for the test.
        HttpRequest.defaultClient = new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build();
        // NO_RESPONSE keeps the connection open without ever answering, so the 300 ms read timeout
        // fires.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        HttpRequest.createRequest(7, server.url("/slow").toString(), "GET", "", "", new String[0], false, null, 5);
        assertEquals("connectionFailedTimeout", outcome(7));
        // A request that fails never reports a status, so no connectionCreated is recorded.
        assertTrue(NativeGame.callsTo("connectionCreated").isEmpty());
    }
}
