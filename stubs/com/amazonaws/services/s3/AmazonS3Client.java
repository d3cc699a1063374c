/*
 * Stand-in for the AWS SDK's com.amazonaws.services.s3.AmazonS3Client. No S3 server can be had
 * here and the client cannot be pointed at another, so this client does the server's part itself:
 * each bucket is a folder under the root that the system property "s3.root" names (by default the
 * folder "s3" in the app's files dir); an object is the file at its key in the bucket's folder,
 * and its content type is kept in "<root>/.meta/<bucket>/<key>". Last-Modified is the file's time
 * in whole seconds and the ETag is the MD5 of the content in hex, as S3 gives for a single put.
 * The account's keys are those put in {@link #issued}: any other key, secret or session token is
 * refused with 403, a missing bucket or key with 404. A get whose If-None-Match ETag is current is
 * answered as S3 answers it (304: the headers, no body); the caller compares the ETag itself.
 */
package com.amazonaws.services.s3;

import android.app.ActivityThread;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonS3Client {
    /** The account's credentials, by access key id, as the S3 side knows them. */
    public static final Map<String, AWSCredentials> issued = new ConcurrentHashMap<>();
    /** The type S3 gives an object stored without one. */
    private static final String NO_TYPE = "binary/octet-stream";

    private final AWSCredentials credentials;
    private int timeOffset;

    public AmazonS3Client(AWSCredentials credentials) { this.credentials = credentials; }

    /**
     * Seconds the device clock runs ahead of real time, for signing requests; kept here, as this
     * S3 shares the device's clock.
     */
    public void setTimeOffset(int timeOffset) { this.timeOffset = timeOffset; }
    public int getTimeOffset() { return timeOffset; }

    public PutObjectResult putObject(PutObjectRequest request) {
        File file = object(request.getBucketName(), request.getKey());
        String type = request.getMetadata().getContentType();
        try (InputStream in = request.getInputStream()) {
            byte[] data = in.readAllBytes();
            write(file, data);
            write(meta(request.getBucketName(), request.getKey()), (type == null ? NO_TYPE : type).getBytes(StandardCharsets.UTF_8));
            return new PutObjectResult(md5(data));
        } catch (IOException e) {
            throw new AmazonClientException("Unable to store " + request.getKey(), e);
        }
    }

    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
        return metadata(request.getBucketName(), request.getKey(), read(object(request.getBucketName(), request.getKey())));
    }

    public S3Object getObject(GetObjectRequest request) {
        byte[] data = read(object(request.getBucketName(), request.getKey()));
        ObjectMetadata metadata = metadata(request.getBucketName(), request.getKey(), data);
        if (request.getNonmatchingETagConstraints().contains(metadata.getETag())) {
            data = new byte[0];
            metadata.setContentLength(0);
        }
        return new S3Object(metadata, new ByteArrayInputStream(data));
    }

    /** Writes the content to the file, reporting each chunk written to the request's listener. */
    public ObjectMetadata getObject(GetObjectRequest request, File destination) {
        S3Object object = getObject(request);
        ProgressListener listener = request.getGeneralProgressListener();
        try (InputStream in = object.getObjectContent(); OutputStream out = new FileOutputStream(destination)) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
                if (listener != null) listener.progressChanged(new ProgressEvent(n));
            }
        } catch (IOException e) {
            throw new AmazonClientException("Unable to write " + destination, e);
        }
        return object.getObjectMetadata();
    }

    private static File root() {
        String root = System.getProperty("s3.root");
        return root != null ? new File(root) : new File(ActivityThread.currentApplication().getFilesDir(), "s3");
    }

    /** The object's file, once the request's credentials and bucket are known. */
    private File object(String bucket, String key) {
        AWSCredentials known = issued.get(credentials.getAWSAccessKeyId());
        if (known == null)
            throw new AmazonS3Exception("InvalidAccessKeyId", 403);
        if (!known.getAWSSecretKey().equals(credentials.getAWSSecretKey()))
            throw new AmazonS3Exception("SignatureDoesNotMatch", 403);
        if (!Objects.equals(token(known), token(credentials)))
            throw new AmazonS3Exception("InvalidToken", 403);
        File folder = new File(root(), bucket);
        if (!folder.isDirectory())
            throw new AmazonS3Exception("NoSuchBucket: " + bucket, 404);
        return new File(folder, key);
    }

    private static String token(AWSCredentials credentials) {
        return credentials instanceof BasicSessionCredentials ? ((BasicSessionCredentials) credentials).getSessionToken() : null;
    }

    private static File meta(String bucket, String key) {
        return new File(new File(new File(root(), ".meta"), bucket), key);
    }

    private static ObjectMetadata metadata(String bucket, String key, byte[] data) {
        File file = new File(new File(root(), bucket), key);
        ObjectMetadata metadata = new ObjectMetadata();
        File type = meta(bucket, key);
        metadata.setContentType(type.isFile() ? new String(read(type), StandardCharsets.UTF_8) : NO_TYPE);
        metadata.setContentLength(data.length);
        metadata.setLastModified(new Date(file.lastModified() / 1000 * 1000));
        metadata.setETag(md5(data));
        return metadata;
    }

    private static byte[] read(File file) {
        if (!file.isFile())
            throw new AmazonS3Exception("NoSuchKey: " + file.getName(), 404);
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read " + file, e);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new AmazonClientException("MD5", e);
        }
    }
}
