/*
 * Stand-in for the Facebook SDK's Sharer: the result of a share dialog that posted.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
