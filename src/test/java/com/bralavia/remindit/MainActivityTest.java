/*
 * Tests MainActivity, started through Robolectric after Fixtures has written reminder or settings
 * files. The main screen builds three tables under R.id.layout from the files: Overdue, In 24
 * Hours and Upcoming, each given its headline row only when it holds reminders. It exposes lists
 * such as checkBoxes, rowLayouts, menuButtons and titleViews, which the tests drive directly.
 * Adding and editing run the form activity by hand and pass its result back to the main screen;
 * the tests then read the file and the alarm back. The drawer, list screens opened from it, and
 * the Do Not Disturb toolbar item with its ongoing notification are covered too.
 */
package com.bralavia.remindit;

import static com.bralavia.remindit.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup runs MainActivity from onCreate through onResume, so its tables reflect the files
        // on disk at that moment.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static TableLayout table(MainActivity main, int index) {
        // Index 0 is Overdue, 1 is In 24 Hours and 2 is Upcoming, as the headlines asserted below
        // show.
        return (TableLayout) ((LinearLayout) main.findViewById(R.id.layout)).getChildAt(index);
    }

    /**
     * A reminder 50 hours ahead lands in Upcoming, and the other tables stay empty, without even a
     * headline. The date view holds the date with three leading and eight trailing spaces. With no
     * settings file present, starting writes one with DONOTDISTURB false and ALARMSOUND "NOTSET".
     */
    @Test
    public void mainScreenShowsAReminderFileInItsTableAndWritesDefaultSettings() throws Exception {
        Calendar when = inHours(50);
        reminder("Dentist", when, 2, true, 7);

        MainActivity main = start();

        assertEquals(Collections.emptyList(), titles(table(main, 0)));
        assertEquals(Collections.emptyList(), titles(table(main, 1)));
        assertEquals(Arrays.asList("Upcoming", "Dentist"), titles(table(main, 2)));
        assertEquals("   " + new SimpleDateFormat("yyyy/MM/dd").format(when.getTime()) + "        ", main.dateViews.get(0).getText().toString());
        assertEquals(new SimpleDateFormat("HH:mm").format(when.getTime()), main.timeViews.get(0).getText().toString());
        JSONObject settings = read("settings", "settings.json");
        assertFalse(settings.getBoolean("DONOTDISTURB"));
        assertEquals("NOTSET", settings.getString("ALARMSOUND"));
    }

    /**
     * 23 and 25 hours fall on either side of the 24-hour boundary, and -2 hours counts as overdue.
     */
    @Test
    public void remindersSplitIntoOverdueWithin24HoursAndLater() throws Exception {
        reminder("Past", inHours(-2), 2, true, 1);
        reminder("Soon", inHours(23), 2, true, 2);
        reminder("Later", inHours(25), 2, true, 3);

        MainActivity main = start();

        assertEquals(Arrays.asList("Overdue", "Past"), titles(table(main, 0)));
        assertEquals(Arrays.asList("In 24 Hours", "Soon"), titles(table(main, 1)));
        assertEquals(Arrays.asList("Upcoming", "Later"), titles(table(main, 2)));
    }

    /**
     * openDrawer with animation off opens at once, but Back closes the drawer with animation. The
     * loop therefore advances the clock in 16 ms frames and calls computeScroll until the drawer
     * is closed, for at most 200 frames, or 3.2 s. The first Back only closes the drawer; the
     * second finishes the activity.
     */
    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        main.onBackPressed();
        for (int frame = 0; frame < 200 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * In the color dialog, the seek bar at 255 followed by button4 stores COLOR 0xFFFF0000.
     * Picking "Alarm" in the type dialog stores TYPE 1 and schedules ALARMTYPE "ALARM". No
     * settings were written, so ALARMSOUND "NOTSET" comes from the defaults MainActivity wrote on
     * start. The form's result is handed back to main explicitly before the toast, file and alarm
     * are checked.
     */
    @Test
    public void addingAReminderSetsItsAlarmAndWritesItsFile() throws Exception {
        MainActivity main = start();
        click(main, "Add Reminder");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddReminder add = Robolectric.buildActivity(AddReminder.class, started.intent).setup().get();
        Calendar when = inHours(50);
        fill(add, "Dentist", when);
        click(add, "Color");
        ((SeekBar) latestDialog().findViewById(R.id.seekBar)).setProgress(255);
        latestDialog().findViewById(R.id.button4).performClick();
        add.findViewById(R.id.type).performClick();
        withText(latestDialog().getWindow().getDecorView(), "Alarm").performClick();
        latestDialog().findViewById(R.id.buttonType).performClick();
        assertEquals("Set to: Alarm", ((TextView) add.findViewById(R.id.type)).getText().toString());

        click(add, "Add");
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        assertEquals("Reminder Set!", ShadowToast.getTextOfLatestToast());
        JSONObject file = read("reminders", "Dentist.json");
        assertEquals(when.get(Calendar.MONTH), file.getInt("MONTH"));
        assertEquals(when.get(Calendar.MINUTE), file.getInt("MINUTE"));
        assertEquals(0xFFFF0000, file.getInt("COLOR"));
        assertEquals(1, file.getInt("TYPE"));
        assertTrue(file.getBoolean("ALARMACTIVE"));
        Intent alarm = alarm(file.getInt("PIRC"));
        assertEquals("Dentist", alarm.getStringExtra("TITLE"));
        assertEquals("ALARM", alarm.getStringExtra("ALARMTYPE"));
        assertEquals("NOTSET", alarm.getStringExtra("ALARMSOUND"));
        assertEquals(Arrays.asList("Upcoming", "Dentist"), titles(table(main, 2)));
    }

    /**
     * rowLayouts.get(0) is the only reminder's row. Moving it from 50 to 70 hours keeps it
     * upcoming, while the old file and the alarm under 111 are replaced by new ones under a new
     * PIRC.
     */
    @Test
    public void editingFromTheMainScreenReplacesFileAndAlarm() throws Exception {
        reminder("Old", inHours(50), 2, true, 111);
        schedule(111);
        MainActivity main = start();

        main.rowLayouts.get(0).performClick();
        Calendar when = inHours(70);
        saveEditForm(main, "New", when);

        assertFalse(file("reminders", "Old.json").exists());
        assertNull(alarm(111));
        JSONObject file = read("reminders", "New.json");
        assertEquals(when.get(Calendar.MONTH), file.getInt("MONTH"));
        assertEquals(when.get(Calendar.DAY_OF_MONTH), file.getInt("DAY"));
        Intent alarm = alarm(file.getInt("PIRC"));
        assertEquals("New", alarm.getStringExtra("TITLE"));
        assertEquals("NOT", alarm.getStringExtra("ALARMTYPE"));
    }

    /**
     * The popup's Delete removes the file and the alarm under 222, and the Upcoming table is left
     * without even its headline.
     */
    @Test
    public void deletingFromThePopupRemovesFileAlarmAndRow() throws Exception {
        reminder("Gone", inHours(50), 1, true, 222);
        schedule(222);
        MainActivity main = start();

        popup(main.menuButtons.get(0), "Delete");

        assertFalse(file("reminders", "Gone.json").exists());
        assertNull(alarm(222));
        assertEquals(Collections.emptyList(), titles(table(main, 2)));
    }

    /**
     * Cancelling the question leaves the box unticked and keeps the alarm. Confirming ticks the
     * box, cancels the alarm and writes ALARMACTIVE false. A further click re-arms at once, with
     * TYPE 2 giving "NOT".
     */
    @Test
    public void tickingAsksThenCompletesAndUntickingRearmsWithItsType() throws Exception {
        reminder("Walk", inHours(50), 2, true, 333);
        schedule(333);
        MainActivity main = start();

        main.checkBoxes.get(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to mark this reminder complete?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.checkBoxes.get(0).isChecked());
        assertNotNull(alarm(333));

        main.checkBoxes.get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.checkBoxes.get(0).isChecked());
        assertNull(alarm(333));
        assertFalse(read("reminders", "Walk.json").getBoolean("ALARMACTIVE"));

        main.checkBoxes.get(0).performClick();
        assertTrue(read("reminders", "Walk.json").getBoolean("ALARMACTIVE"));
        assertEquals("NOT", alarm(333).getStringExtra("ALARMTYPE"));
    }

    /**
     * After the tick, the file is rewritten under the same name, title plus ".json", with the
     * title unchanged, including its two spaces.
     */
    @Test
    public void aTitleWithCyrillicEmojiAndTwoSpacesShowsAsSavedAndSurvivesATick() throws Exception {
        String title = "Дом  🍵";
        reminder(title, inHours(50), 2, true, 666);
        MainActivity main = start();
        assertEquals(Arrays.asList("Upcoming", title), titles(table(main, 2)));

        main.checkBoxes.get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JSONObject file = read("reminders", title + ".json");
        assertFalse(file.getBoolean("ALARMACTIVE"));
        assertEquals(title, file.getString("TITLE"));
    }

    /**
     * Row order across the tables is not assumed, so the index of "Wake" is found from the first
     * title view. Re-arming the future, inactive TYPE 1 reminder schedules "ALARM". Re-arming the
     * past one is refused with a toast, so it gets no alarm and stays inactive.
     */
    @Test
    public void rearmingAnAlarmReminderKeepsItsTypeAndAPastOneIsRefused() throws Exception {
        reminder("Wake", inHours(50), 1, false, 444);
        reminder("Missed", inHours(-2), 2, false, 555);
        MainActivity main = start();
        int wake = main.titleViews.get(0).getText().toString().equals("Wake") ? 0 : 1;

        main.checkBoxes.get(wake).performClick();
        assertEquals("ALARM", alarm(444).getStringExtra("ALARMTYPE"));

        main.checkBoxes.get(1 - wake).performClick();
        assertEquals("Reminder is Overdue!", ShadowToast.getTextOfLatestToast());
        assertNull(alarm(555));
        assertFalse(read("reminders", "Missed.json").getBoolean("ALARMACTIVE"));
    }

    /**
     * Choosing Today in the drawer starts TodayReminders for a result with request code 88, and
     * Back on that screen sets result code 88. A reminder written while the screen is open shows
     * on main after the result is received, so main rebuilds its tables on return.
     */
    @Test
    public void listScreenOpensFromTheDrawerAndItsBackRebuildsTheList() throws Exception {
        MainActivity main = start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_today, 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TodayReminders.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(88, started.requestCode);
        TodayReminders today = Robolectric.buildActivity(TodayReminders.class, started.intent).setup().get();
        reminder("Meanwhile", inHours(50), 2, true, 9);

        today.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(today).getResultCode(), shadowOf(today).getResultIntent());

        assertEquals(88, shadowOf(today).getResultCode());
        assertEquals(Arrays.asList("Upcoming", "Meanwhile"), titles(table(main, 2)));
    }

    /**
     * Settings with Do Not Disturb on make toolbar item 1 start checked. Each toggle writes
     * DONOTDISTURB: turning it off removes notification 99999, and turning it on posts that
     * notification again as an ongoing one.
     */
    @Test
    public void doNotDisturbMirrorsSettingsAndKeepsItsNotificationWhileOn() throws Exception {
        settings(true, "NOTSET");
        MainActivity main = start();
        idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.getItem(1).isChecked());

        menu.performIdentifierAction(R.id.action_donotdisturb, 0);
        assertFalse(read("settings", "settings.json").getBoolean("DONOTDISTURB"));
        assertNull(shadowOf(notificationManager()).getNotification(99999));

        menu.performIdentifierAction(R.id.action_donotdisturb, 0);
        assertTrue(menu.getItem(1).isChecked());
        assertTrue(read("settings", "settings.json").getBoolean("DONOTDISTURB"));
        Notification warning = shadowOf(notificationManager()).getNotification(99999);
        assertTrue((warning.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
