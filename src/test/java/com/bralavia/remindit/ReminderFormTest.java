/*
 * Robolectric tests that drive the AddReminder and EditReminder forms through the Fixtures
 * helpers. Each case builds the activity from an Intent, fills the title and time, and clicks a
 * button by its label. It then checks either the latest toast or the result intent the form leaves
 * behind.
 */
package com.bralavia.remindit;

import static com.bralavia.remindit.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderFormTest {

    /**
     * Builds AddReminder through Robolectric's setup(). The "DELIVERAS" extra is added only when
     * deliverAs is non-null, so add(null) opens the form with no default delivery at all.
     */
    private static AddReminder add(String deliverAs) {
        Intent intent = new Intent(app(), AddReminder.class);
        if (deliverAs != null) {
            intent.putExtra("DELIVERAS", deliverAs);
        }
        return Robolectric.buildActivity(AddReminder.class, intent).setup().get();
    }

    @Test
    public void addRefusesBlanksADuplicateTitleAndAPastTime() throws Exception {
        AddReminder form = add(null);
        fill(form, "", inHours(5));
        click(form, "Add");
        assertEquals("Please Fill All Blanks!", ShadowToast.getTextOfLatestToast());

        // A fresh form each time, so text from the previous case cannot carry over; here only the
        // title is set, and the missing time alone must still give the blanks toast.
        form = add(null);
        ((TextView) form.findViewById(R.id.title)).setText("Dentist");
        click(form, "Add");
        assertEquals("Please Fill All Blanks!", ShadowToast.getTextOfLatestToast());

        // Stores a reminder titled "Taken" before the form opens, so the same title typed below
        // hits the duplicate check instead of the blank or time checks.
        reminder("Taken", inHours(5), 2, true, 1);
        form = add(null);
        fill(form, "Taken", inHours(5));
        click(form, "Add");
        assertEquals("Another Reminder with the Same Title Exists!", ShadowToast.getTextOfLatestToast());

        form = add(null);
        // inHours(-1) puts the time one hour in the past, which fails the upcoming-time check.
        fill(form, "Late", inHours(-1));
        click(form, "Add");
        assertEquals("Please Select an Upcoming Time!", ShadowToast.getTextOfLatestToast());
        // A refused entry leaves the form open rather than finishing it.
        assertFalse(form.isFinishing());
    }

    @Test
    public void defaultDeliveryShowsOnTheLabelAndAlarmMakesAnAlarm() {
        AddReminder form = add("Alarm");
        assertEquals("Default: Alarm", ((TextView) form.findViewById(R.id.type)).getText().toString());
        fill(form, "Wake", inHours(5));
        click(form, "Add");
        // getIntExtra falls back to 0, so a result intent without TYPE fails here; Alarm must give
        // 1 and Notification 2.
        assertEquals(1, shadowOf(form).getResultIntent().getIntExtra("TYPE", 0));

        form = add("Notification");
        fill(form, "Read", inHours(5));
        click(form, "Add");
        assertEquals(2, shadowOf(form).getResultIntent().getIntExtra("TYPE", 0));
    }

    @Test
    public void editRefusesAMissingField() {
        // Built with no extras, so the form starts with nothing to prefill and the untouched time
        // field counts as blank.
        EditReminder form = Robolectric.buildActivity(EditReminder.class, new Intent(app(), EditReminder.class)).setup().get();
        ((TextView) form.findViewById(R.id.title)).setText("Dentist");
        click(form, "Save");
        assertEquals("Please Fill All Blanks!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
