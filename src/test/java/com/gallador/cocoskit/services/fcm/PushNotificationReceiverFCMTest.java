/*
 * Checks how push tokens and messages travel from the messaging service through
 * PushNotificationDelegate to the native game, read back as recorded NativeGame calls. A token is
 * held in the static latestPushToken until a delegate registers, then delivered with that
 * delegate's id. Later refreshes and notification messages go straight to the registered delegate.
 * Each test launches the activity with Game.launch and waits with Game.settle before it reads the
 * calls.
 */
package com.gallador.cocoskit.services.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;
import com.gallador.match3pirates.Match3PiratesActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverFCMTest {
    @Before
    public void newProcess() {
        // The delegate keeps its registration and the last token in static fields, so both are
        // cleared before each test to start with no delegate and no token.
        PushNotificationDelegate.instance = null;
        PushNotificationDelegate.latestPushToken = null;
    }

    @Test
    public void tokenAndNotificationsReachTheGameOnceRegistered() {
        Game.launch();
        Game.settle();
        String token = PushNotificationDelegate.latestPushToken;
        assertNotNull(token);

        // The native game makes its delegate and registers it; the stored token goes to it then.
        PushNotificationDelegate delegate = new PushNotificationDelegate(77);
        // Making the delegate sends nothing; delivery waits until registerForPlatformNotifications
        // is called.
        assertTrue(NativeGame.callsTo("didReceivePlatformToken").isEmpty());
        delegate.registerForPlatformNotifications();
        assertArrayEquals(new Object[] {77L, token}, NativeGame.callsTo("didReceivePlatformToken").get(0).args);

        // Firebase's part: it delivers messages and new tokens to the app's messaging service.
        PushNotificationReceiverFCM receiver = Robolectric.setupService(PushNotificationReceiverFCM.class);
        // A data-only message with no notification part produces no didReceiveNotification call,
        // which the size check of 1 below confirms.
        receiver.onMessageReceived(new RemoteMessage(Map.of("chest", "gold"), null));
        receiver.onMessageReceived(new RemoteMessage(Map.of(),
                new RemoteMessage.Notification("Ahoy", "Your ship is back", "horn.ogg")));
        List<NativeGame.Call> received = NativeGame.callsTo("didReceiveNotification");
        assertEquals(1, received.size());
        // The arguments are the delegate id widened to long (77L), the notification's three
        // strings with an empty string before the last one, and the int 1.
        assertArrayEquals(new Object[] {77L, "Ahoy", "Your ship is back", "", "horn.ogg", 1}, received.get(0).args);

        // onNewToken forwards at once to the registered delegate, so the refreshed token arrives
        // as the second call after the one from registration.
        receiver.onNewToken("refreshed-token");
        assertArrayEquals(new Object[] {77L, "refreshed-token"}, NativeGame.callsTo("didReceivePlatformToken").get(1).args);
    }

    @Test
    public void aTokenRefreshedBeforeTheGameRegistersReachesItLater() {
        Game.launch();
        Game.settle();
        // The refresh lands before any delegate exists, so it is stored over the launch token;
        // registering delegate 9 then delivers the refreshed value as the first call.
        Robolectric.setupService(PushNotificationReceiverFCM.class).onNewToken("refreshed-token");
        new PushNotificationDelegate(9).registerForPlatformNotifications();
        assertArrayEquals(new Object[] {9L, "refreshed-token"}, NativeGame.callsTo("didReceivePlatformToken").get(0).args);
    }

    @Test
    public void theInstallKeepsItsTokenAndARegisteredDelegateGetsItOnEachStart() {
        // The delegate registers before launch, when no token exists yet; it gets the token once
        // launch produces it and the same stored token again on the restart, so there are exactly
        // two equal calls.
        new PushNotificationDelegate(5).registerForPlatformNotifications();
        ActivityController<Match3PiratesActivity> game = Game.launch();
        Game.settle();
        game.pause().stop().start().resume();
        Game.settle();

        List<NativeGame.Call> tokens = NativeGame.callsTo("didReceivePlatformToken");
        assertEquals(2, tokens.size());
        assertNotNull(tokens.get(0).args[1]);
        assertEquals(tokens.get(0).args[1], tokens.get(1).args[1]);
    }
}
