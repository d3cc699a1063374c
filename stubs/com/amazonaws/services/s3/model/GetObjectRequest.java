/*
 * Stand-in for the AWS SDK's com.amazonaws.services.s3.model.GetObjectRequest: bucket, key, the
 * ETags the caller already has (sent as If-None-Match) and a progress listener.
 */
package com.amazonaws.services.s3.model;

import com.amazonaws.event.ProgressListener;

import java.util.ArrayList;
import java.util.List;

public class GetObjectRequest {
    private final String bucketName;
    private final String key;
    private List<String> nonmatchingETagConstraints = new ArrayList<>();
    private ProgressListener progressListener;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }

    public List<String> getNonmatchingETagConstraints() { return nonmatchingETagConstraints; }
    public void setNonmatchingETagConstraints(List<String> eTags) { nonmatchingETagConstraints = eTags; }

    public GetObjectRequest withGeneralProgressListener(ProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public ProgressListener getGeneralProgressListener() { return progressListener; }
}
