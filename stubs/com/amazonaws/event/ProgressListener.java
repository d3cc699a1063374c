/* Stand-in for the AWS SDK's com.amazonaws.event.ProgressListener. */
package com.amazonaws.event;

public interface ProgressListener {
    void progressChanged(ProgressEvent progressEvent);
}
