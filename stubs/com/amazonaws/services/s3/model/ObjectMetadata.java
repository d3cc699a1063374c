/*
 * Stand-in for the AWS SDK's com.amazonaws.services.s3.model.ObjectMetadata: an object's headers
 * (Content-Type, Content-Length, Last-Modified, ETag without its quotes).
 */
package com.amazonaws.services.s3.model;

import java.util.Date;

public class ObjectMetadata {
    private String contentType;
    private long contentLength;
    private Date lastModified;
    private String eTag;

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public long getContentLength() { return contentLength; }
    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
    public Date getLastModified() { return lastModified; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
    public String getETag() { return eTag; }
    public void setETag(String eTag) { this.eTag = eTag; }
}
