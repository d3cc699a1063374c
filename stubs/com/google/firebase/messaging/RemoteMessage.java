/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data and, when it has one,
 * its notification payload (title, body, sound). The sender (a test) builds it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** notification is null for a data-only message. */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title, body, sound;

        public Notification(String title, String body, String sound) {
            this.title = title;
            this.body = body;
            this.sound = sound;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
        public String getSound() { return sound; }
    }
}
