/*
 * Bridges native code to Amazon S3. Native callers start get, put, metadata and download-to-file
 * requests tagged with a requestId, each request runs as an AsyncTask on the thread pool, and its
 * outcome comes back through the matching native report method on the GL thread. Every request
 * looks up the client registered for its bucket in mapBucketToClients, so credentials must be set
 * for a bucket before requests to it; without a client, the get reports ERROR_NOCREDENTIALS and
 * the other requests report failure. Clock drift is kept in clientDriftFromRealTime and applied to
 * every client, existing or created later.
 */
package com.gallador.cocoskit.services.aws;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.gallador.ogk.ThreadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lint's NewApi check is suppressed for the whole class, so calls such as executeOnExecutor and
 * String.isEmpty are not flagged against the minimum SDK.
 */
@SuppressLint("NewApi")
public class S3InterfaceService extends com.gallador.ogk.Service
{
    /**
     * Set by the constructor, so getInstance returns the most recently built service, or null
     * before any service is built.
     */
    public static S3InterfaceService instance;
    /**
     * Holds one client per bucket name, and setting credentials again replaces that bucket's
     * client. Hashtable synchronizes each call, and this map is read by tasks on pool threads
     * while the setters write to it from their caller's thread.
     */
    public Hashtable<String, AmazonS3Client> mapBucketToClients;
    /**
     * This is the offset given to setTimeOffset on each client; it stays 0 until
     * setClientDriftFromRealTime is called.
     */
    public int clientDriftFromRealTime;

    public final String LOG_TAG = "S3InterfaceService";

    /**
     * These are the result codes handed to the native report methods;
     * convertAmazonErrorCodeToResultCode and the tasks choose among them.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NOCREDENTIALS = 2;
    public static final int ERROR_INVALIDCREDENTIALS = 3;
    public static final int ERROR_FILENOTFOUND = 4;
    public static final int ERROR_FILENOTMODIFIED = 5;

    /**
     * Holds the outcome of a whole-object fetch. The defaults are what gets reported when a fetch
     * fails early: for example, a 404 reports ERROR_FILENOTFOUND with an empty array, a null
     * content type and etag, and modified 0.
     */
    class S3GetResult
    {
        public int    errorCode = ERROR_NONE;
        public byte[] data = new byte[0];
        public String contentType = null;
        public long   modified = 0;
        public String etag = null;
    }

    static public S3InterfaceService getInstance()
    {
        return instance;
    }

    public S3InterfaceService()
    {
        instance = this;
        mapBucketToClients = new Hashtable<String, AmazonS3Client>();
    }

    /**
     * Decrypts with AES in CBC mode with PKCS7 padding, using the passphrase bytes directly as the
     * key, so they must be 16, 24 or 32 bytes long. Each crypto failure is logged or printed and
     * yields null instead of throwing, so callers must check for null.
     */
    public byte[] AES_CBC_256B(byte[] encrypted, byte[] passphraseBytes, byte[] ivBytes)
    {
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec secretKeySpecPassphrase = new SecretKeySpec(passphraseBytes, "AES");
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpecPassphrase, ivSpec);
            return cipher.doFinal(encrypted);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "decrypt, NoSuchAlgorithmException" + e.toString());
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(LOG_TAG, "decrypt, NoSuchPaddingException" + e.toString());
        }
        catch (InvalidKeyException e)
        {
            Log.e(LOG_TAG, "decrypt, InvalidKeyException" + e.toString());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an HTTP status from S3 to a result code: 403 and 404 both become ERROR_FILENOTFOUND,
     * and any other status, for example 500, becomes ERROR_UNKNOWN.
     */
    public static int convertAmazonErrorCodeToResultCode(int amazonErrorCode)
    {
        int result;
        switch(amazonErrorCode)
        {
            case (403) :
            {
                result = ERROR_FILENOTFOUND;
            } break;
            case (404) :
            {
                result = ERROR_FILENOTFOUND;
            } break;
            default :
            {
                result = ERROR_UNKNOWN;
            }
        }
        return result;
    }

    /**
     * Implemented in native code; it is called only from the GL thread, with the fields of an
     * S3GetResult.
     */
    public native void reportGetObjectResult(int requestId, int errorCode, byte[] data, String contentType, long modified, String etag);
    public AmazonS3Client getClientForBucket(String bucket)
    {
        return mapBucketToClients.get(bucket);
    }

    /**
     * Downloads a whole object into memory on a pool thread and passes the bytes, content type,
     * modified time and etag to reportGetObjectResult.
     */
    class GetObjectTask extends AsyncTask<GetObjectRequest, Void, S3GetResult>
    {
        public GetObjectTask(int _requestId)
        {
            requestId = _requestId;
        }

        @Override
        public S3GetResult doInBackground(GetObjectRequest ... params)
        {
            S3GetResult result = new S3GetResult();
            try
            {
                GetObjectRequest request = params[0];
                AmazonS3Client client = getClientForBucket(request.getBucketName());
                // Missing credentials are the only case this task reports as ERROR_NOCREDENTIALS
                // rather than as a failure code.
                if(client == null)
                {
                    result.errorCode = ERROR_NOCREDENTIALS;
                    return result;
                }

                S3Object obj = client.getObject(request);
                result.data = readAllBytes(obj.getObjectContent());
                result.contentType = obj.getObjectMetadata().getContentType();
                // Converts S3's last-modified time from milliseconds to whole seconds; for
                // example, 1500 ms becomes 1.
                result.modified = obj.getObjectMetadata().getLastModified().getTime() / 1000;
                result.etag = obj.getObjectMetadata().getETag();
                // When the returned etag equals the one passed to getObject, the result is marked
                // ERROR_FILENOTMODIFIED, but the downloaded bytes are still reported.
                if(request.getNonmatchingETagConstraints().contains(result.etag))
                {
                    result.errorCode = ERROR_FILENOTMODIFIED;
                    Log.e(LOG_TAG, String.format("GetObject %s file matches etag", request.getKey()));
                }
            }
            catch(AmazonS3Exception ae)
            {
                // A 403 or 404 is an expected outcome and is not logged; only statuses that map to
                // ERROR_UNKNOWN are logged.
                result.errorCode = convertAmazonErrorCodeToResultCode(ae.getStatusCode());
                if(result.errorCode == ERROR_UNKNOWN)
                {
                    Log.e(LOG_TAG, "GetObjectTask", ae);
                }
            }
            catch(AmazonClientException e)
            {
                result.errorCode = ERROR_UNKNOWN;
                Log.e(LOG_TAG, "GetObjectTask", e);
            }

            return result;
        }

        @Override
        public void onPostExecute(final S3GetResult result)
        {
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    getOuter().reportGetObjectResult(requestId, result.errorCode,
                                                     result.data, result.contentType,
                                                     result.modified, result.etag);

                }
            };
            ThreadHelper.impl.callOnGLThread(task);
        }

        /**
         * Reads in 8192-byte chunks until read returns -1, then closes the stream. If the stream
         * throws partway, this throws AmazonClientException, so the fetch reports ERROR_UNKNOWN.
         */
        public byte[] readAllBytes(InputStream inputStream)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try
            {
                int nRead;
                byte[] data = new byte[8192];
                while((nRead = inputStream.read(data, 0, data.length)) != -1)
                {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                inputStream.close();
            }
            catch(Exception e)
            {
                throw new AmazonClientException("Unable to read the object content", e);
            }

            return buffer.toByteArray();
        }

        /**
         * Lets the anonymous Runnable reach the enclosing service.
         */
        final S3InterfaceService getOuter() { return S3InterfaceService.this; } ;
        public int requestId;
    }

    /**
     * Uploads an in-memory request. Any failure, including a bucket with no client, ends in a null
     * result, which onPostExecute reports as ERROR_UNKNOWN.
     */
    class PutObjectTask extends AsyncTask<PutObjectRequest, Void, PutObjectResult>
    {
        public PutObjectTask(int _requestId)
        {
            requestId = _requestId;
        }

        @Override
        public PutObjectResult doInBackground(PutObjectRequest ... params)
        {
            try
            {
                // Wall-clock seconds taken before the upload starts, reported as modified on
                // success like the other tasks' times.
                started = new Date().getTime() / 1000;
                PutObjectRequest request = params[0];
                // The size comes from the metadata that putObject set, which is data.length, and
                // it is reported whether or not the upload succeeds.
                sizeBytes = request.getMetadata().getContentLength();
                AmazonS3Client client = getClientForBucket(request.getBucketName());
                if(client == null)
                {
                    return null;
                }
                return client.putObject(request);
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "PutObjectTask", e);
            }

            return null;
        }

        @Override
        public void onPostExecute(final PutObjectResult result)
        {
            // The fields are copied into final locals so the Runnable carries this task's values
            // to the GL thread. A null result gives ERROR_UNKNOWN, an empty etag and modified 0; a
            // successful one gives ERROR_NONE, the server's etag and the start time.
            final int errorCode = (result == null ? ERROR_UNKNOWN : ERROR_NONE);
            final int _requestId = requestId;
            final String etag = (result == null ? "" : result.getETag());
            final long modified = (result == null ? 0 : started);
            final long sizeBytes = this.sizeBytes;
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    reportPutObjectResult(_requestId, errorCode, modified, etag, sizeBytes);
                }
            };
            ThreadHelper.impl.callOnGLThread(task);
        }

        public int requestId;
        public long started = 0;
        public long sizeBytes = 0;
    }

    /**
     * Fetches only an object's metadata. Every failure, whether a missing client, a missing object
     * or a network error, comes back as null and is reported as ERROR_FILENOTFOUND.
     */
    class GetObjectMetadataTask extends AsyncTask<GetObjectMetadataRequest, Void, ObjectMetadata>
    {
        public GetObjectMetadataTask(int _requestId)
        {
            requestId = _requestId;
        }

        @Override
        public ObjectMetadata doInBackground(GetObjectMetadataRequest ... params)
        {
            try
            {
                GetObjectMetadataRequest request = params[0];
                AmazonS3Client client = getClientForBucket(request.getBucketName());
                if(client == null)
                {
                    return null;
                }
                return client.getObjectMetadata(request);
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "GetObjectMetadataTask", e);
            }

            return null;
        }

        @Override
        public void onPostExecute(final ObjectMetadata result)
        {
            final int errorCode = (result == null ? ERROR_FILENOTFOUND : ERROR_NONE);
            final int _requestId = requestId;
            final String etag   = (result == null ? "" : result.getETag());
            // Modified is in seconds since the epoch, as in GetObjectTask; size is the object's
            // content length in bytes.
            final long modified = (result == null ? 0 : result.getLastModified().getTime() / 1000);
            final long size     = (result == null ? 0 : result.getContentLength());
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    reportGetObjectMetadataResult(_requestId, errorCode, modified, etag, size);
                }
            };
            ThreadHelper.impl.callOnGLThread(task);
        }

        public int requestId;
    }

    /**
     * Streams an object straight to path on a pool thread. Like the metadata task, it reports any
     * failure as ERROR_FILENOTFOUND, and it takes etag, modified and size from the metadata the
     * download returns.
     */
    class GetObjectToFileTask extends AsyncTask<GetObjectRequest, Void, ObjectMetadata>
    {
        public GetObjectToFileTask(int _requestId, String _path)
        {
            requestId = _requestId;
            path = _path;
        }

        @Override
        public ObjectMetadata doInBackground(GetObjectRequest ... params)
        {
            ObjectMetadata metadata = null;
            try
            {
                GetObjectRequest request = params[0];
                AmazonS3Client client = getClientForBucket(request.getBucketName());
                if(client == null)
                {
                    return null;
                }
                File file = new File(path);
                // The parent directories and an empty file are created first. For a path with no
                // parent directory, getParentFile returns null, which throws here and is reported
                // like any other failure.
                file.getParentFile().mkdirs();
                file.createNewFile();
                metadata = client.getObject(request, file);
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "GetObjectToFileTask", e);
            }

            return metadata;
        }

        @Override
        public void onPostExecute(final ObjectMetadata metadata)
        {
            final int errorCode = (metadata == null ? ERROR_FILENOTFOUND : ERROR_NONE);
            final int _requestId = requestId;
            final String etag   = (metadata == null ? "" : metadata.getETag());
            final long modified = (metadata == null ? 0 : metadata.getLastModified().getTime() / 1000);
            final long size     = (metadata == null ? 0 : metadata.getContentLength());
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    getOuter().reportGetObjectToFileResult(_requestId, errorCode, modified, etag, size);
                }
            };
            ThreadHelper.impl.callOnGLThread(task);
        }

        final S3InterfaceService getOuter() { return S3InterfaceService.this; } ;
        public int requestId;
        public String path;
    }

    /**
     * These native callbacks are each called on the GL thread with the requestId the request was
     * started with.
     */
    public native void reportPutObjectResult(int requestId, int errorCode, long modified, String etag, long sizeBytes);
    public native void reportGetObjectMetadataResult(int requestId, int errorCode, long modified, String etag, long size);
    public native void reportGetObjectToFileResult(int requestId, int errorCode, long modified, String etag, long size);
    public native void reportGetObjectToFileProgress(int requestId, long sizeDownloaded);

    /**
     * Starts an in-memory download, and etag must not be null. An empty etag fetches the object
     * unconditionally; any other value is sent as a nonmatching-ETag constraint and also drives
     * the ERROR_FILENOTMODIFIED check in GetObjectTask.
     */
    public void getObject(int requestId, String bucket, String object, String etag)
    {
        final GetObjectRequest request = new GetObjectRequest(bucket, object);
        if(!etag.isEmpty())
        {
            request.setNonmatchingETagConstraints(new LinkedList<String>(java.util.Collections.singletonList(etag)));
        }
        final GetObjectTask task = new GetObjectTask(requestId);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        };
        // The task is built on the caller's thread but executed from the UI thread, as AsyncTask
        // requires. THREAD_POOL_EXECUTOR lets several requests run at once rather than one after
        // another.
        ThreadHelper.impl.callOnUIThread(runnable);
    }

    /**
     * Wraps data in a stream and sets its length and content type in the metadata, so the upload
     * size is known before sending; data must not be null.
     */
    public void putObject(int requestId, String bucket, String object, byte[] data, String type)
    {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(type);
        metadata.setContentLength(data.length);
        InputStream is = new ByteArrayInputStream(data);
        final PutObjectRequest request = new PutObjectRequest(bucket, object, is, metadata);
        final PutObjectTask task = new PutObjectTask(requestId);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        };
        ThreadHelper.impl.callOnUIThread(runnable);
    }

    public void getObjectMetadata(int requestId, String bucket, String object)
    {
        final GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucket, object);
        final GetObjectMetadataTask task = new GetObjectMetadataTask(requestId);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        };
        ThreadHelper.impl.callOnUIThread(runnable);
    }
    
    /**
     * Downloads to path and reports each progress event as it arrives, then reports the final
     * outcome through reportGetObjectToFileResult, all on the GL thread.
     */
    public void getObjectToFile(int requestId, String bucket, String object, String path)
    {
        final GetObjectRequest request = new GetObjectRequest(bucket, object);
        request.withGeneralProgressListener(new ProgressListener()
        {
            @Override
            public void progressChanged(ProgressEvent progressEvent)
            {
                // Each event's byte count is forwarded as it stands, and the callback is moved to
                // the GL thread like the final results are.
                final long sizeDownloaded = progressEvent.getBytesTransferred();
                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reportGetObjectToFileProgress(requestId, sizeDownloaded);
                    }
                };
                ThreadHelper.impl.callOnGLThread(task);
            }
        });
        final GetObjectToFileTask task = new GetObjectToFileTask(requestId, path);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        };
        ThreadHelper.impl.callOnUIThread(runnable);
    }

    /**
     * Stores the drift for clients created later and applies it now to every existing client, so
     * it does not matter whether this is called before or after the credential setters.
     */
    public void setClientDriftFromRealTime(int drift)
    {
        clientDriftFromRealTime = drift;

        for(AmazonS3Client client : mapBucketToClients.values())
        {
            client.setTimeOffset(clientDriftFromRealTime);
        }

        Log.d(LOG_TAG, String.format("Adjusting time drift to %d", drift));
    }

    /**
     * Builds a new client on each call, replacing any earlier client for the bucket, and starts it
     * with the current drift.
     */
    public void setCredentialsForBucket(String bucket, AWSCredentials credentials)
    {
        AmazonS3Client client = new AmazonS3Client(credentials);
        client.setTimeOffset(clientDriftFromRealTime);
        mapBucketToClients.put(bucket, client);
    }

    /**
     * Uses a long-term key pair with no session token.
     */
    public void setPublicCredentialsForBucket(String bucket, String accessKey, String secretKey)
    {
        setCredentialsForBucket(bucket, new BasicAWSCredentials(accessKey, secretKey));
    }

    /**
     * Uses temporary credentials that include a session token.
     */
    public void setUserCredentialsForBucket(String bucket, String accessKey, String secretKey, String sessionToken)
    {
        setCredentialsForBucket(bucket, new BasicSessionCredentials(accessKey, secretKey, sessionToken));
    }

    /**
     * Base64-decodes the secret key, decrypts it using the passphrase as the AES key, and
     * registers session credentials for the bucket. accessKey must be at least 16 bytes long or
     * the IV copy throws, and getBytes and new String both use the platform default charset.
     */
    public void setCredentialsForOPUser(String bucket, String accessKey, String encryptedSecretKey, String sessionToken, String passphrase)
    {
        byte[] encrypted = Base64.decode(encryptedSecretKey, Base64.DEFAULT);
        byte[] keyBytes = accessKey.getBytes();
        // The IV is the first 16 bytes of the access key.
        byte[] ivBytes = new byte[16];
        for(int i = 0; i < 16; ++i)
        {
            ivBytes[i] = keyBytes[i];
        }
        byte[] decrypted = AES_CBC_256B(encrypted, passphrase.getBytes(), ivBytes);
        // A secret that does not decrypt (logged there) sets no new client for the bucket.
        if(decrypted == null)
        {
            return;
        }
        setUserCredentialsForBucket(bucket, accessKey, new String(decrypted), sessionToken);
    }
}
