/*
 * Stand-in for Amplitude's Android SDK entry point (com.amplitude.api.Amplitude): it hands out the
 * process's one client.
 */
package com.amplitude.api;

public class Amplitude {
    /** The process's client; a new process has none until getInstance makes it. */
    public static AmplitudeClient instance;

    public static synchronized AmplitudeClient getInstance() {
        if (instance == null)
            instance = new AmplitudeClient();
        return instance;
    }
}
