/* Stand-in for the AWS SDK's com.amazonaws.services.s3.model.S3Object: headers and content. */
package com.amazonaws.services.s3.model;

import java.io.InputStream;

public class S3Object {
    private final ObjectMetadata metadata;
    private final InputStream content;

    public S3Object(ObjectMetadata metadata, InputStream content) {
        this.metadata = metadata;
        this.content = content;
    }

    public ObjectMetadata getObjectMetadata() { return metadata; }
    /**
     * This stub's getObjectContent returns a plain InputStream, unlike the SDK, which returns an
     * S3ObjectInputStream.
     */
    public InputStream getObjectContent() { return content; }
}
