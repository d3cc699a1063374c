/*
 * Stand-in for a Zendesk ticket custom field (the Zendesk SDK is not served).
 */
package com.zendesk.sdk.model.request;

public class CustomField {
    public final Long id;
    public final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }
}
