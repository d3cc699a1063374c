/*
 * Stand-in for the AWS SDK's com.amazonaws.services.s3.model.AmazonS3Exception: S3 answered with an
 * error status (403, 404, ...).
 */
package com.amazonaws.services.s3.model;

import com.amazonaws.AmazonClientException;

public class AmazonS3Exception extends AmazonClientException {
    private final int statusCode;

    public AmazonS3Exception(String message, int statusCode) {
        super(message + " (Status Code: " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
