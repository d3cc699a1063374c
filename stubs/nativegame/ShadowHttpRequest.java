/*
 * Stand-in for the native game's side of HttpRequest: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of the named class's methods; each passes its requestId and any
 * arrays or counts straight to NativeGame.record.
 */
@Implements(className = "com.gallador.ogk.HttpRequest")
public class ShadowHttpRequest {
    @Implementation
    protected void connectionCreated(int requestId, int code, String[] keys, String[] values) {
        NativeGame.record("HttpRequest", "connectionCreated", requestId, code, keys, values);
    }

    @Implementation
    protected void dataReceived(int requestId, byte[] buffer, long count) {
        NativeGame.record("HttpRequest", "dataReceived", requestId, buffer, count);
    }

    @Implementation
    protected void connectionFailedTimeout(int requestId) {
        NativeGame.record("HttpRequest", "connectionFailedTimeout", requestId);
    }

    @Implementation
    protected void connectionFailedServerDidNotRespond(int requestId) {
        NativeGame.record("HttpRequest", "connectionFailedServerDidNotRespond", requestId);
    }

    @Implementation
    protected void connectionFailedInvalidHost(int requestId) {
        NativeGame.record("HttpRequest", "connectionFailedInvalidHost", requestId);
    }

    @Implementation
    protected void connectionFailedUnknown(int requestId) {
        NativeGame.record("HttpRequest", "connectionFailedUnknown", requestId);
    }

    @Implementation
    protected void connectionFinished(int requestId) {
        NativeGame.record("HttpRequest", "connectionFinished", requestId);
    }
}
