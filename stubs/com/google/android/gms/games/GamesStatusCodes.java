/*
 * Stand-in for Play Games' GamesStatusCodes: the status of a Games result.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;

    private GamesStatusCodes() {}
}
