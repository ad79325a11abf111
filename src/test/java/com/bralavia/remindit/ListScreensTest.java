/*
 * Runs the same edit, delete and tick checks on TodayReminders, UpcomingReminders and
 * OverdueReminders, each of which lists the reminders in its own time range under R.id.layoutt.
 * Each loop turn clears the reminder files, writes one reminder at that screen's hour offset,
 * starts the screen fresh and drives the row's views. It then checks the file, the alarm found
 * under the PIRC, and the rows shown.
 */
package com.bralavia.remindit;

import static com.bralavia.remindit.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Today, Upcoming and Overdue screens, each with a reminder at a time it lists. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Pairs each screen with an hour offset from now that it lists: 2 for Today, 50 for Upcoming
     * and -2 for Overdue. The edit test adds one hour, which keeps each reminder in its screen's
     * range, for example -2 becomes -1 for Overdue.
     */
    private static final Object[][] SCREENS = {
            {TodayReminders.class, 2}, {UpcomingReminders.class, 50}, {OverdueReminders.class, -2}};

    private static Activity start(Object screen) {
        // The array holds Objects, so the class is cast back before building. setup takes the
        // activity to resumed, so the list is already built from the files.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) screen;
        return Robolectric.buildActivity(type).setup().get();
    }

    private static TableLayout list(Activity screen) {
        return screen.findViewById(R.id.layoutt);
    }

    private static LinearLayout firstRowLine(Activity screen) {
        // Each list entry is a TableLayout whose first child is the row line. The tests use index
        // 0 for the title, 1 for the check box and 2 for the menu button.
        return (LinearLayout) ((TableLayout) list(screen).getChildAt(0)).getChildAt(0);
    }

    /**
     * 23 hours counts as today and 25 as upcoming, so each of the three reminders shows on exactly
     * one screen.
     */
    @Test
    public void eachScreenListsOnlyItsShareOfTheReminders() throws Exception {
        reminder("Past", inHours(-2), 2, true, 1);
        reminder("Soon", inHours(23), 2, true, 2);
        reminder("Later", inHours(25), 2, true, 3);

        assertEquals(Collections.singletonList("Soon"), titles(list(start(TodayReminders.class))));
        assertEquals(Collections.singletonList("Later"), titles(list(start(UpcomingReminders.class))));
        assertEquals(Collections.singletonList("Past"), titles(list(start(OverdueReminders.class))));
    }

    /**
     * Clicking the row opens the edit form, and saving it as "New" removes Old.json and the alarm
     * under 111. It writes a new active file with an alarm under its own PIRC, still "NOT" because
     * TYPE 2 is kept, and the screen's list is rebuilt to show it.
     */
    @Test
    public void editingOnEachScreenReplacesFileAndAlarm() throws Exception {
        for (Object[] screen : SCREENS) {
            clearReminders();
            reminder("Old", inHours((Integer) screen[1]), 2, true, 111);
            schedule(111);
            Activity list = start(screen[0]);

            list(list).getChildAt(0).performClick();
            Calendar when = inHours((Integer) screen[1] + 1);
            saveEditForm(list, "New", when);

            assertFalse(file("reminders", "Old.json").exists());
            assertNull(alarm(111));
            JSONObject file = read("reminders", "New.json");
            assertEquals(when.get(Calendar.MONTH), file.getInt("MONTH"));
            assertTrue(file.getBoolean("ALARMACTIVE"));
            Intent alarm = alarm(file.getInt("PIRC"));
            assertEquals("New", alarm.getStringExtra("TITLE"));
            assertEquals("NOT", alarm.getStringExtra("ALARMTYPE"));
            assertEquals(Collections.singletonList("New"), titles(list(list)));
        }
    }

    @Test
    public void deletingOnEachScreenRemovesFileAlarmAndRow() throws Exception {
        for (Object[] screen : SCREENS) {
            clearReminders();
            reminder("Gone", inHours((Integer) screen[1]), 2, true, 222);
            schedule(222);
            Activity list = start(screen[0]);

            popup(firstRowLine(list).getChildAt(2), "Delete");

            assertFalse(file("reminders", "Gone.json").exists());
            assertNull(alarm(222));
            assertEquals(0, list(list).getChildCount());

            // The file is deleted while the screen still shows its row, and Delete is chosen
            // anyway. The row is still removed.
            reminder("Lost", inHours((Integer) screen[1]), 2, true, 223);
            list = start(screen[0]);
            file("reminders", "Lost.json").delete();
            popup(firstRowLine(list).getChildAt(2), "Delete");
            assertEquals(0, list(list).getChildCount());
        }
    }

    /**
     * An inactive reminder appears ticked. One click unticks it and re-arms it at once, with no
     * confirmation dialog, and writes ALARMACTIVE true. The title with two spaces, Cyrillic and
     * emoji stays the same in the file and in the alarm's TITLE.
     */
    @Test
    public void aCompletedReminderShowsTickedWithItsTitleAsSavedAndUntickingRearmsIt() throws Exception {
        String title = "Дом  🍵";
        for (Object[] screen : SCREENS) {
            clearReminders();
            reminder(title, inHours((Integer) screen[1]), 2, false, 444);
            Activity list = start(screen[0]);
            CheckBox box = (CheckBox) firstRowLine(list).getChildAt(1);
            assertTrue(box.isChecked());
            assertEquals(Collections.singletonList(title), titles(list(list)));

            box.performClick();
            JSONObject file = read("reminders", title + ".json");
            assertTrue(file.getBoolean("ALARMACTIVE"));
            assertEquals(title, file.getString("TITLE"));
            assertEquals(title, alarm(444).getStringExtra("TITLE"));
        }
    }

    /**
     * Ticking asks for confirmation. The negative button leaves the box unticked and the file
     * active. The positive button cancels the alarm under 333 and marks the file inactive.
     * Unticking then re-arms under the same PIRC, with TYPE 1 giving "ALARM".
     */
    @Test
    public void tickingOnEachScreenCompletesAndUntickingRearms() throws Exception {
        for (Object[] screen : SCREENS) {
            clearReminders();
            reminder("Walk", inHours((Integer) screen[1]), 1, true, 333);
            schedule(333);
            Activity list = start(screen[0]);
            CheckBox box = (CheckBox) firstRowLine(list).getChildAt(1);

            box.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(box.isChecked());
            assertTrue(read("reminders", "Walk.json").getBoolean("ALARMACTIVE"));

            box.performClick();
            assertEquals("Are you sure to mark this reminder complete?",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertNull(alarm(333));
            assertFalse(read("reminders", "Walk.json").getBoolean("ALARMACTIVE"));

            box.performClick();
            assertTrue(read("reminders", "Walk.json").getBoolean("ALARMACTIVE"));
            assertEquals(Arrays.asList("ALARM", "Walk"), Arrays.asList(alarm(333).getStringExtra("ALARMTYPE"), alarm(333).getStringExtra("TITLE")));
        }
    }
}
