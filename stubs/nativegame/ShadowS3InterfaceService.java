/*
 * Stand-in for the native game's side of S3InterfaceService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of the named class's result and progress reports; error codes,
 * payload bytes and sizes go only to NativeGame.record with each requestId.
 */
@Implements(className = "com.gallador.cocoskit.services.aws.S3InterfaceService")
public class ShadowS3InterfaceService {
    @Implementation
    protected void reportGetObjectResult(int requestId, int errorCode, byte[] data, String contentType, long modified, String etag) {
        NativeGame.record("S3InterfaceService", "reportGetObjectResult", requestId, errorCode, data, contentType, modified, etag);
    }

    @Implementation
    protected void reportPutObjectResult(int requestId, int errorCode, long modified, String etag, long sizeBytes) {
        NativeGame.record("S3InterfaceService", "reportPutObjectResult", requestId, errorCode, modified, etag, sizeBytes);
    }

    @Implementation
    protected void reportGetObjectMetadataResult(int requestId, int errorCode, long modified, String etag, long size) {
        NativeGame.record("S3InterfaceService", "reportGetObjectMetadataResult", requestId, errorCode, modified, etag, size);
    }

    @Implementation
    protected void reportGetObjectToFileResult(int requestId, int errorCode, long modified, String etag, long size) {
        NativeGame.record("S3InterfaceService", "reportGetObjectToFileResult", requestId, errorCode, modified, etag, size);
    }

    @Implementation
    protected void reportGetObjectToFileProgress(int requestId, long sizeDownloaded) {
        NativeGame.record("S3InterfaceService", "reportGetObjectToFileProgress", requestId, sizeDownloaded);
    }
}
