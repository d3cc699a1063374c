package com.gallador.cocoskit.services.pushnotifications;

/**
 * Forwards push notifications and push tokens to the native layer.
 */
public class PushNotificationDelegate {

    /**
     * Handle passed back to every native call; it is 0 until the constructor sets it.
     */
    public long cppInstance = 0;
    public boolean waitingForToken = false;

    public static final String TAG = "PushDelegate";

    public static String latestPushToken;
    public static PushNotificationDelegate instance;

    public PushNotificationDelegate(long cppInst) {
        cppInstance = cppInst;
        // The most recently constructed delegate replaces any earlier one as the static target for
        // token refreshes.
        instance = this;
    }

    public static PushNotificationDelegate getInstance() {
        return instance;
    }

    /**
     * Stores the latest push notification token, so that if the native service starts later
     * it can still get this token.
     * <p>
     * @param token New value for the device token
     */
    public static void setPushNotificationToken(String token) {
        // The token is stored even when no delegate exists yet, so a delegate registered later
        // still receives it.
        latestPushToken = token;
        if (instance != null) {
            instance.onTokenRefresh(token);
        }
    }

    /**
     * Handle a push notification and forward it to the C++ layer.
     *
     * @param title The title of the notification
     * @param message The message of the notification
     * @param metadata Json metadata present with the notification for further custom data
     * @param platformData Extra data about the notification context
     */
    public void handleNotification(String title, String message, String metadata, String platformData, int notificationId)
    {
        didReceiveNotification(cppInstance, title, message, metadata, platformData, notificationId);
    }

    /**
     * Handle a token refresh directly; forwards it to the C++ layer if it is waiting for a token
     *
     * @param newToken The new token to use
     */
    public void onTokenRefresh(String newToken) {
        latestPushToken = newToken;
        // Tokens that arrive before registration are only stored. registerForPlatformNotifications
        // delivers the stored one.
        if (waitingForToken) {
            didReceivePlatformToken(cppInstance, latestPushToken);
        }

    }


    /**
     * Informs this delegate that the service has been activated
     */
    public void registerForPlatformNotifications() {
        // The flag is set before the check so later refreshes are forwarded too. The native side
        // can therefore receive a token here and again on each refresh.
        waitingForToken = true;
        if (latestPushToken != null) {
            didReceivePlatformToken(cppInstance, latestPushToken);
        }
    }

    /**
     * Notifies the C++ layer that a notification has been received and passes through its data.
     */
    public native void didReceiveNotification(long cppInstance, String title, String message, String metadata, String platformData, int notificationId);

    /**
     * Notifies the C++ layer that a push token is available.
     */
    public native void didReceivePlatformToken(long cppInstance, String token);
}
