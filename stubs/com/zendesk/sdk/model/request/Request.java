/*
 * Stand-in for a Zendesk support request as the server reports it (the Zendesk SDK is not served).
 */
package com.zendesk.sdk.model.request;

public class Request {
    private final String id;
    private final Integer commentCount;

    public Request(String id, Integer commentCount) {
        this.id = id;
        this.commentCount = commentCount;
    }

    public String getId() {
        return id;
    }

    public Integer getCommentCount() {
        return commentCount;
    }
}
