/*
 * Stand-in for Play Games' Players API: the signed-in player of a connected client.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.signedInPlayer().getPlayerId();
    }
}
