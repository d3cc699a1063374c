/*
 * Stand-in for the AWS SDK's com.amazonaws.auth.BasicSessionCredentials: a temporary key pair and
 * the session token issued with it.
 */
package com.amazonaws.auth;

public class BasicSessionCredentials extends BasicAWSCredentials {
    private final String sessionToken;

    public BasicSessionCredentials(String accessKey, String secretKey, String sessionToken) {
        super(accessKey, secretKey);
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() { return sessionToken; }
}
