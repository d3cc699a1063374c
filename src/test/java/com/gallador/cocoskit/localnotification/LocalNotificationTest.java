/*
 * Schedules local notifications through LocalNotification, plays the system's part by firing
 * recorded alarms into LocalNotificationPosterService, and reads what the notification manager
 * shows. Alarms take wall-clock seconds and a repeat type; notifications take an id, message,
 * sound name and metadata; cancelling all removes the alarms, the shown notifications and the
 * stored records.
 */
package com.gallador.cocoskit.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.gallador.match3pirates.Match3PiratesActivity;

import java.util.List;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final int AT = 1_900_000_000; // a wall-clock second in 2030
    private ActivityController<Match3PiratesActivity> game;

    @Before
    public void launch() {
        game = Game.launch();
    }

    private List<ScheduledAlarm> alarms() {
        // The alarms the alarm manager holds, in the order they were scheduled.
        return shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ShadowNotificationManager shown() {
        return shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Does the system's part when the alarm goes off: hands its intent to the poster service. */
    private static void fire(ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the intent it was made from, which is replayed directly
        // into the service.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(LocalNotificationPosterService.class, intent).create().handleIntent();
    }

    @Test
    public void firedAlarmPostsNotificationThatReopensTheGame() {
        // Id 7, repeat 0 and an empty sound name, with metadata to carry back into the game.
        LocalNotification.createLocalNotification(7, AT, 0, "Your lives are full", "", "{\"level\":12}");

        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.type);
        // Seconds become milliseconds for the alarm, and repeat 0 gives no interval.
        assertEquals(AT * 1000L, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        fire(alarm);

        Notification notification = shown().getNotification(7);
        // The title is the app name and the text is the message.
        assertEquals(game.get().getString(com.gallador.cocoskit.R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An empty sound name leaves the notification silent.
        assertNull(notification.sound);

        // A tap is played by handing the content intent to the running game as a new intent, which
        // passes the metadata on.
        game.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("{\"level\":12}", NativeGame.callsTo("didReceiveLocalNotification").get(0).args[0]);
    }

    @Test
    public void repeatTypesSetDailyWeeklyAndMonthlyIntervalsAndOthersFireOnce() {
        String[] messages = {"Daily chest", "Weekly quest", "Monthly prize", "Lives"};
        for (int repeat = 1; repeat <= 4; repeat++)
            LocalNotification.createLocalNotification(repeat, AT + repeat * 60, repeat, messages[repeat - 1], "", "");

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(4, alarms.size());
        long day = AlarmManager.INTERVAL_DAY;
        // 1 is daily, 2 weekly, 3 a 30-day month, and 4 is not a repeat type, so that alarm fires
        // once.
        long[] intervals = {day, 7 * day, 30 * day, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals((AT + (i + 1) * 60) * 1000L, alarms.get(i).triggerAtTime);
            assertEquals(intervals[i], alarms.get(i).interval);
        }
    }

    @Test
    public void withoutIdTheNotificationTakesTheDerivedIdAndAMissingSoundFallsBackToTheDefault() {
        // Id -1 asks for a derived id.
        LocalNotification.createLocalNotification(-1, AT, 0, "Ship ahoy", "no-such-sound.ogg", "");
        fire(alarms().get(0));

        // The derived id is the message's String hash XORed with the trigger time in seconds.
        Notification notification = shown().getNotification("Ship ahoy".hashCode() ^ AT);
        // A sound file that cannot be found falls back to the default notification sound rather
        // than silence.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // Empty metadata is left out of the launch intent, so opening it reports no notification.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("NotificationMetadata"));
    }

    @Test
    public void cancelAllCancelsEveryRecordedAlarmAndClearsTheShownOnes() {
        // One record is kept as a plain object, more as an array: both shapes are cancelled.
        LocalNotification.createLocalNotification(1, AT, 1, "Daily chest", "", "");
        LocalNotification.cancelAllLocalNotifications();
        assertTrue(alarms().isEmpty());

        // Two records are stored now, and one alarm fires first so there is a shown notification
        // to clear.
        LocalNotification.createLocalNotification(2, AT, 0, "Lives", "", "");
        LocalNotification.createLocalNotification(3, AT + 60, 2, "Weekly quest", "", "");
        fire(alarms().get(0));
        assertEquals(1, shown().size());

        LocalNotification.cancelAllLocalNotifications();
        assertTrue(alarms().isEmpty());
        assertEquals(0, shown().size());
        // The stored records go too, leaving the preference file empty.
        assertTrue(game.get().getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
