/*
 * Drives AlarmReceiver by broadcasting intents shaped like a scheduled alarm's, then checks what
 * comes out. The results checked are a posted notification, vibration, the AlertDialog activity
 * with its media player, deleted reminder files, and alarms re-armed after ACTION_BOOT_COMPLETED.
 * Each test first writes a settings file through Fixtures, because Do Not Disturb and the alarm
 * sound are read from it. It then sends the intent and runs the main looper, so the receiver has
 * finished before the assertions.
 */
package com.bralavia.remindit;

import static com.bralavia.remindit.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Reminders firing (AlarmReceiver, the AlertDialog screen) and the re-arm after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Runs before every test. The shadow media player only plays data sources it has been told
     * about, so the default alarm URI is registered here with a 1000 ms duration and no
     * preparation delay. Without this, the alarm screen could not start its player on the default
     * sound.
     */
    @Before
    public void defaultAlarmSoundPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Builds the intent a scheduled alarm delivers: an explicit AlarmReceiver component, ALARMTYPE
     * ("NOT" or "ALARM" here), TITLE, and an opaque blue COLOR that the alarm screen test reads
     * back from its dot. Callers add VIBRATION, ALARMSOUND or AUTODEL as a case needs.
     */
    private static Intent firing(String type, String title) {
        Intent intent = new Intent(app(), AlarmReceiver.class);
        intent.putExtra("ALARMTYPE", type);
        intent.putExtra("TITLE", title);
        intent.putExtra("COLOR", 0xFF0000FF);
        return intent;
    }

    private static void send(Intent intent) {
        // The broadcast is only queued at this point; idling the main looper runs AlarmReceiver
        // and anything it posts before the caller asserts.
        app().sendBroadcast(intent);
        idle();
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The AlertDialog screen that the receiver started, built from the receiver's intent. */
    private static AlertDialog alarmScreen() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next start. setup then takes the activity to resumed, so its dialog and alarmPlayer
        // exist.
        Intent started = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(AlertDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlertDialog.class, started).setup().get();
    }

    /**
     * With Do Not Disturb off, the notification carries the title and the default notification
     * sound. The "Pattern 2" vibration extra becomes the vibrator pattern 4000, 2000, 2000, 4000
     * ms.
     */
    @Test
    public void notificationReminderPostsItsTitleWithSoundAndVibration() throws Exception {
        settings(false, "NOTSET");
        Intent intent = firing("NOT", "Pills");
        intent.putExtra("VIBRATION", "Pattern 2");
        send(intent);

        Notification notification = notifications().get(0);
        assertEquals("Pills", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertArrayEquals(new long[]{4000, 2000, 2000, 4000},
                shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    /**
     * With Do Not Disturb on, the same notification has no sound, and the alarm screen's player
     * never reaches the STARTED state.
     */
    @Test
    public void doNotDisturbSilencesTheNotificationAndTheAlarmScreen() throws Exception {
        settings(true, "NOTSET");
        send(firing("NOT", "Pills"));
        assertNull(notifications().get(0).sound);

        Intent alarm = firing("ALARM", "Wake");
        alarm.putExtra("ALARMSOUND", "NOTSET");
        send(alarm);
        AlertDialog screen = alarmScreen();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.alarmPlayer).getState());
    }

    /**
     * Only the firing that carries AUTODEL true deletes its file, which is found as TITLE plus
     * ".json". A firing without the flag leaves "Kept.json" in place.
     */
    @Test
    public void autoDeleteRemovesTheReminderFileOnceItFires() throws Exception {
        settings(false, "NOTSET");
        reminder("Pills", inHours(-1), 2, true, 1);
        reminder("Kept", inHours(-1), 2, true, 2);
        Intent intent = firing("NOT", "Pills");
        intent.putExtra("AUTODEL", true);
        send(intent);
        send(firing("NOT", "Kept"));

        assertFalse(file("reminders", "Pills.json").exists());
        assertTrue(file("reminders", "Kept.json").exists());
    }

    @Test
    public void alarmReminderOpensTheAlarmScreenThatDismissStops() throws Exception {
        settings(false, "NOTSET");
        Intent intent = firing("ALARM", "Wake");
        intent.putExtra("ALARMSOUND", "NOTSET");
        send(intent);
        AlertDialog screen = alarmScreen();

        assertEquals("Wake", ((TextView) screen.dialog.findViewById(R.id.textView)).getText().toString());
        ImageView dot = screen.dialog.findViewById(R.id.imageView2);
        assertEquals(0xFF0000FF, ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.alarmPlayer).getState());

        screen.dialog.findViewById(R.id.dissmiss).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(screen.alarmPlayer).getState());
        assertTrue(screen.isFinishing());

        Uri chosen = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chosen), new ShadowMediaPlayer.MediaInfo(1000, 0));
        intent.putExtra("ALARMSOUND", chosen.toString());
        send(intent);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarmScreen().alarmPlayer).getState());
    }

    /**
     * An intent with no ALARMSOUND extra still starts a player on the registered default URI, and
     * Back stops it just as Dismiss does.
     */
    @Test
    public void alarmWithoutASoundExtraPlaysTheDefaultAndBackStopsIt() throws Exception {
        settings(false, "NOTSET");
        send(firing("ALARM", "Wake"));
        AlertDialog screen = alarmScreen();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.alarmPlayer).getState());

        screen.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(screen.alarmPlayer).getState());
        assertTrue(screen.isFinishing());
    }

    /**
     * Boot re-arms each active future reminder with its PIRC as the request code. TYPE 1 becomes
     * ALARMTYPE "ALARM", and a Cyrillic-and-emoji title is kept intact. Because Do Not Disturb is
     * on, boot also posts the notification with id 99999.
     */
    @Test
    public void bootRearmsUpcomingRemindersAndWarnsOfDoNotDisturb() throws Exception {
        settings(true, "NOTSET");
        reminder("Later", inHours(5), 1, true, 11);
        reminder("Утро 🍵", inHours(6), 2, true, 14);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent alarm = alarm(11);
        assertEquals("Later", alarm.getStringExtra("TITLE"));
        assertEquals("ALARM", alarm.getStringExtra("ALARMTYPE"));
        assertEquals("Утро 🍵", alarm(14).getStringExtra("TITLE"));
        assertNotNull(shadowOf(notificationManager()).getNotification(99999));
    }

    /**
     * A reminder five hours past and an inactive one (ALARMACTIVE false) get no alarm. With Do Not
     * Disturb off, no notification 99999 is posted.
     */
    @Test
    public void bootSkipsPastAndCompletedReminders() throws Exception {
        settings(false, "NOTSET");
        reminder("Past", inHours(-5), 2, true, 12);
        reminder("Done", inHours(5), 2, false, 13);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(alarm(12));
        assertNull(alarm(13));
        assertNull(shadowOf(notificationManager()).getNotification(99999));
    }
}
