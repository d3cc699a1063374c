/*
 * Stand-in for the Facebook SDK's ServerProtocol: the Graph API version this stand-in SDK speaks.
 */
package com.facebook.internal;

public final class ServerProtocol {
    private static final String GRAPH_API_VERSION = "v5.0";

    public static String getDefaultAPIVersion() { return GRAPH_API_VERSION; }
}
