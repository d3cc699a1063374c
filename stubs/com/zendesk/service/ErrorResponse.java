/*
 * Stand-in for the Zendesk SDK's error answer (the Zendesk SDK is not served).
 */
package com.zendesk.service;

public class ErrorResponse {
    private final int status;
    private final String reason;
    private final String url;

    public ErrorResponse(int status, String reason, String url) {
        this.status = status;
        this.reason = reason;
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getUrl() {
        return url;
    }
}
