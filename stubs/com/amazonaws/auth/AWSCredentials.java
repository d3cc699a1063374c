/* Stand-in for the AWS SDK's com.amazonaws.auth.AWSCredentials: an access key and its secret. */
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();
    String getAWSSecretKey();
}
