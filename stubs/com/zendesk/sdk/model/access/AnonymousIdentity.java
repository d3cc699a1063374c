/*
 * Stand-in for the Zendesk SDK's anonymous user identity (the Zendesk SDK is not served).
 */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity {
    public String sdkGuid;
    public String email;
    public String name;
}
