/* Stand-in for the AWS SDK's com.amazonaws.event.ProgressEvent: bytes moved since the last event. */
package com.amazonaws.event;

public class ProgressEvent {
    private final long bytesTransferred;

    public ProgressEvent(long bytesTransferred) { this.bytesTransferred = bytesTransferred; }

    public long getBytesTransferred() { return bytesTransferred; }
}
