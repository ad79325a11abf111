/*
 * Shared static helpers for the Robolectric tests. They write reminder and settings JSON files
 * under the app's files directory in the layout the app reads, and they schedule alarms and look
 * them up by request code in the shadow AlarmManager. They also drive views by their text, and
 * handle picker dialogs and popup menus. Every helper works on the single application from
 * RuntimeEnvironment. The helpers that click call idle() afterwards, so queued main-looper work
 * has run before the caller asserts.
 */
package com.bralavia.remindit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Input the tests make (reminder and settings files, alarms) and the ways they reach the views. */
final class Fixtures {
    private Fixtures() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds to the hour-of-day field, and Calendar carries the overflow into the date. For example,
     * inHours(25) at 23:10 gives 00:10 two days later, and a negative count gives a past time;
     * minutes and seconds stay as they are now.
     */
    static Calendar inHours(int hours) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR_OF_DAY, hours);
        return when;
    }

    static File file(String folder, String name) {
        // Creates the folder if needed so that writing to the returned path succeeds; the file
        // itself is not created.
        File dir = new File(app().getFilesDir(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    /** A reminder file as the app writes it: MONTH 0-based. */
    static void reminder(String title, Calendar when, int type, boolean active, int pirc) throws Exception {
        // These keys are what the app and these tests read. TYPE 1 fires as "ALARM" and TYPE 2 as
        // "NOT", PIRC is the request code of the reminder's alarm, and ALARMACTIVE false means
        // completed. No alarm is scheduled here, so tests that need one call schedule(pirc). The
        // title becomes the file name, so two reminders with one title overwrite each other.
        JSONObject reminder = new JSONObject();
        reminder.put("TITLE", title);
        reminder.put("YEAR", when.get(Calendar.YEAR));
        reminder.put("MONTH", when.get(Calendar.MONTH));
        reminder.put("DAY", when.get(Calendar.DAY_OF_MONTH));
        reminder.put("HOUR", when.get(Calendar.HOUR_OF_DAY));
        reminder.put("MINUTE", when.get(Calendar.MINUTE));
        reminder.put("COLOR", 0xFF00FF00);
        reminder.put("TYPE", type);
        reminder.put("PIRC", pirc);
        reminder.put("ALARMACTIVE", active);
        Files.write(file("reminders", title + ".json").toPath(), reminder.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject read(String folder, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(folder, name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Overwrites settings.json. Tests call this before starting anything that reads Do Not Disturb
     * or the alarm sound.
     */
    static void settings(boolean doNotDisturb, String alarmSound) throws Exception {
        JSONObject settings = new JSONObject();
        settings.put("DONOTDISTURB", doNotDisturb);
        settings.put("ALARMSOUND", alarmSound);
        Files.write(file("settings", "settings.json").toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void clearReminders() {
        // file("reminders", "x") only serves to create and locate the folder. The loop then
        // deletes every file in it, while alarms already scheduled stay as they are.
        for (File reminder : file("reminders", "x").getParentFile().listFiles()) {
            reminder.delete();
        }
    }

    /** Schedules an alarm under a reminder's PIRC, as adding it did. */
    static void schedule(int pirc) {
        // The request code is the reminder's PIRC, which alarm() matches and under which the app
        // cancels or replaces the alarm. The intent carries no extras, and the alarm is set one
        // hour ahead.
        PendingIntent operation = PendingIntent.getBroadcast(app(), pirc, new Intent(app(), AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager().set(AlarmManager.RTC_WAKEUP, inHours(1).getTimeInMillis(), operation);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The intent of the alarm scheduled under a request code, or null when there is none. */
    static Intent alarm(int pirc) {
        // Scans the shadow's scheduled alarms and returns the saved intent of the first one whose
        // PendingIntent was made with that request code. A cancelled alarm drops out of the list,
        // so null means nothing is scheduled under it.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == pirc) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        return null;
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, such as delivered broadcasts
        // and posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View withText(View root, String text) {
        // A depth-first search that returns the first TextView whose text equals the given one
        // exactly; buttons and check boxes count as TextViews. It returns null when nothing
        // matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        // When no view has the text, withText returns null and this call throws
        // NullPointerException.
        withText(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the title and picks the date and time in the add or edit form. */
    static void fill(Activity form, String title, Calendar when) {
        ((TextView) form.findViewById(R.id.title)).setText(title);
        form.findViewById(R.id.date).performClick();
        // Each picker is taken as the latest dialog right after the click that opened it, so the
        // order of the clicks matters. Calendar.MONTH is 0-based, just as updateDate expects.
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills and saves the edit form that the host started for a result, then hands the result back to the host. */
    static void saveEditForm(Activity host, String title, Calendar when) {
        // The host must just have started EditReminder for a result, and reading it consumes the
        // start from the shadow's queue. receiveResult then hands the form's result code and
        // intent to the host, as onActivityResult would receive them.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EditReminder.class.getName(), started.intent.getComponent().getClassName());
        EditReminder edit = Robolectric.buildActivity(EditReminder.class, started.intent).setup().get();
        fill(edit, title, when);
        click(edit, "Save");
        shadowOf(host).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Titles of a list screen's rows, or of a main screen table (its headline first). */
    static List<String> titles(TableLayout table) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // A headline row is itself a TextView. A reminder row is a group whose first child is
            // a LinearLayout with the title TextView first. For example, a main table with one
            // reminder gives ["Upcoming", "Dentist"].
            titles.add(((TextView) (row instanceof TextView ? row : ((LinearLayout) ((ViewGroup) row).getChildAt(0)).getChildAt(0))).getText().toString());
        }
        return titles;
    }

    /** Opens a row's popup menu through its menu button and picks the item with that title. */
    static void popup(View menuButton, String title) {
        menuButton.performClick();
        // The latest popup is the one the click just showed. Every item whose title matches is
        // passed straight to its click listener, so the menu never has to be displayed.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        idle();
    }
}
