/*
 * Stand-in for the AWS SDK's com.amazonaws.AmazonClientException: a request to AWS could not be
 * made or its answer could not be read.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) { super(message); }
    public AmazonClientException(String message, Throwable cause) { super(message, cause); }
}
