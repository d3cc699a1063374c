/*
 * Stand-in for play-services-base's Api (not used here, see DESIGN): names an API a GoogleApiClient
 * is built with. The only one on this device is Games.API.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
