/*
 * Shows the app's reminders and schedules their alarms. Each reminder is one JSON file under
 * files/reminders, named after its title plus ".json", and refreshReminderList sorts these files
 * into overdue, within-24-hours and upcoming tables. Results from AddReminder and EditReminder
 * come back through onActivityResult, which writes the JSON file, sets an AlarmManager broadcast
 * to AlarmReceiver keyed by the stored PIRC request code, and then rebuilds the list. Row views
 * are kept in parallel lists whose index equals the view id, so one onClick handler can find the
 * reminder behind any checkbox, menu button or row. files/settings/settings.json holds
 * DONOTDISTURB and ALARMSOUND, and the other delivery settings come from default SharedPreferences
 * read in onCreate.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener and as the single click listener for every checkbox, popup
 * button and row built in refreshReminderList; onClick tells these apart by their string tags.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Application context set in onCreate; readFile builds paths from it, so no file read can run
     * before onCreate has assigned it.
     */
    public Context appContext;
    public AlarmManager alarmManager;
    /**
     * Created in onCreate and refilled by refreshReminderList; each table holds a headline
     * TextView followed by one row per reminder in that time bucket.
     */
    TableLayout overdueTable, soonTable, upcomingTable;
    /**
     * Pixel size of the display, used to size headlines and title views.
     */
    int screenHeight, screenWidth;
    /**
     * Shared stream fields that readFile and writeFile reassign on every call.
     */
    FileInputStream fileInput;
    FileOutputStream fileOutput;
    /**
     * Index of the next reminder's views; it is used both as the view id and as the list index. It
     * only ever increases, and every list below gets exactly one add per increment, so id i always
     * points at entry i of each list.
     */
    int reminderCount;
    /**
     * Parallel lists: entry i of each belongs to the same reminder, and the title text at entry i
     * plus ".json" is that reminder's file name.
     */
    ArrayList<TextView> titleViews = new ArrayList<>();
    ArrayList<TextView> dateViews = new ArrayList<>();
    ArrayList<TextView> timeViews = new ArrayList<>();
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    ArrayList<TableLayout> rowLayouts = new ArrayList<>();
    ArrayList<ImageButton> menuButtons = new ArrayList<>();
    /**
     * JSON of the most recently added reminder, rebuilt from scratch on each add result.
     */
    JSONObject lastReminder;
    /**
     * Delivery preferences read once in onCreate and forwarded as extras to every AlarmReceiver
     * intent.
     */
    String vibrationSetting;
    boolean autoDeleteWhenFinished;
    String defaultDelivery;

    //Method that converts dp to pixel based on current devices screen density.
    public static int dpToPx(float toConvert, Context appContext) {
        Resources resources = appContext.getResources();

        // The conversion scales by densityDpi/160 and truncates; for example, 30dp on a 480 dpi
        // screen gives 480/160*30 = 90 pixels.
        DisplayMetrics dm = resources.getDisplayMetrics();

        //Calculate Pixels
        int pixels = (int) (dm.densityDpi / 160f * toConvert);

        return pixels;
    }

    //Method that checks the write storage permission. Returns true if granted
    private boolean hasStoragePermission() {
        // Only onCreate calls this, to decide whether to request the permission; the reminder and
        // settings files themselves live under getFilesDir.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        return getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    //Reads Given File And Returns String
    public String readFile(String fileName, boolean isSetting) {
        // Returns "" when the file is missing or reading fails, because the exception is only
        // logged; callers that pass the result to new JSONObject then get a JSONException and
        // abandon their step.
        String returningString = "";

        //If File Is Not A Settings File
        if (!isSetting) {
            try {
                //Creating A File
                File file = new File(appContext.getFilesDir() + "/reminders", fileName);
                fileInput = new FileInputStream(file);
                //Decoding The Bytes As UTF-8, The Charset writeFile Uses
                InputStreamReader reader = new InputStreamReader(fileInput, "UTF-8");
                // Holds one decoded character code, or -1 once the reader reaches the end of the
                // file.
                int c;
                //While Reading A File...
                while ((c = reader.read()) != -1) {
                    //Creates A String From Saved File...
                    returningString = returningString + Character.toString((char) c);
                }
                //Closing InputStream
                fileInput.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            // Same read loop as above, but rooted in the settings folder instead of reminders.
            try {
                //Creating A File
                File file = new File(appContext.getFilesDir() + "/settings", fileName);
                fileInput = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fileInput, "UTF-8");
                int c;
                //While Reading A File...
                while ((c = reader.read()) != -1) {
                    //Creates A String From Saved File...
                    returningString = returningString + Character.toString((char) c);
                }
                //Closing InputStream
                fileInput.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        //Returns Read String
        return returningString;
    }

    //Delete Given Reminders File From Reminders Folder
    public void deleteReminderFile(String fileName) {
        //Creating A File
        File file = new File(getFilesDir() + "/reminders", fileName);
        //Deleting File
        file.delete();
    }

    //Writes File With Given Name And String
    public void writeFile(String fileName, String toWrite, boolean isSetting) throws IOException {
        //If File Is Not A Settings File
        if (!isSetting) {
            // createNewFile does nothing if the file exists, and FileOutputStream truncates it, so
            // writing a title that already has a file replaces that reminder's JSON. Any
            // IOException propagates to the caller's catch.
            File file = new File(getFilesDir() + "/reminders", fileName);
            file.createNewFile();
            //Initialize OutputStream
            fileOutput = new FileOutputStream(file);
            //Writing All Bytes Of Given String
            fileOutput.write(toWrite.getBytes());
            //Closing OutputStream
            fileOutput.close();
        } else {
            File file = new File(getFilesDir() + "/settings", fileName);
            file.createNewFile();
            //Initialize OutputStream
            fileOutput = new FileOutputStream(file);
            //Writing All Bytes Of Given String
            fileOutput.write(toWrite.getBytes());
            //Closing OutputStream
            fileOutput.close();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each list screen is started for a result with code 88; onActivityResult ignores request
        // codes and always finishes with refreshReminderList, so returning from these screens
        // rebuilds the tables.
        if (id == R.id.nav_today) {
            Intent openTodayReminders = new Intent(appContext, TodayReminders.class);
            startActivityForResult(openTodayReminders, 88);
        } else if (id == R.id.nav_upcoming) {
            Intent openUpcomingReminders = new Intent(appContext, UpcomingReminders.class);
            startActivityForResult(openUpcomingReminders, 88);
        } else if (id == R.id.nav_overdue) {
            Intent openOverdueReminders = new Intent(appContext, OverdueReminders.class);
            startActivityForResult(openOverdueReminders, 88);
        } else if (id == R.id.nav_manage) {
            // Preference changes made there only reach vibrationSetting, autoDeleteWhenFinished
            // and defaultDelivery when onCreate runs again.
            startActivity(new Intent(appContext, SettingsActivity.class));
        }

        //Closing Drawer After Selecting From Menu
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer so the chosen screen or the list is not left behind an open drawer.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    public void addReminder(View view) {

        // Declared with a View parameter so a layout click can call it; defaultDelivery is
        // "NOTSET" when the preference was never saved.
        Intent addReminder = new Intent(appContext, AddReminder.class);
        // Hands the default delivery preference to AddReminder. The request code 5 is not used
        // for dispatch; the result code 5 is.
        addReminder.putExtra("DELIVERAS", defaultDelivery);
        startActivityForResult(addReminder, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //If Reminder Was Edited
        if (resultCode == 2) {
            // Order matters: the old PIRC must be read from the old file before it is deleted, and
            // the old file must go because a changed title gives the edited reminder a different
            // file name.
            try {
                //Getting The Title Of Clicked Reminder
                int reminderID = data.getIntExtra("ID", 0);
                // ID is the list index that was sent to EditReminder, and it maps to the title,
                // and so the file, of the reminder being edited; it falls back to 0 when absent.
                String fileName = titleViews.get(reminderID).getText().toString() + ".json";

                //Getting Necessary Information For Cancelling Old PendingIntent
                JSONObject jsonObject = new JSONObject(readFile(fileName, false));
                int pirc = jsonObject.getInt("PIRC");

                //Cancel Related Alarm
                Intent notificationIntent = new Intent(appContext, AlarmReceiver.class);
                // PendingIntent matching compares the request code and the intent's target but not
                // extras, so this bare AlarmReceiver intent with the stored PIRC finds the alarm
                // that was scheduled with extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, pirc, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);

                //Delete Reminder File From ReminderFiles
                deleteReminderFile(fileName);

                //Creating Edited Reminder As JSONObject
                JSONObject editedReminder = new JSONObject();
                editedReminder.put("TITLE", data.getStringExtra("TITLE"));
                editedReminder.put("YEAR", data.getIntExtra("YEAR", 0));
                // Stored months are zero-based to match Calendar; an incoming MONTH of 3 (March)
                // is saved as 2, which is Calendar.MARCH.
                editedReminder.put("MONTH", data.getIntExtra("MONTH", 0) - 1);
                editedReminder.put("DAY", data.getIntExtra("DAY", 0));
                editedReminder.put("HOUR", data.getIntExtra("HOUR", 0));
                editedReminder.put("MINUTE", data.getIntExtra("MINUTE", 0));
                editedReminder.put("COLOR", data.getIntExtra("COLOR", 0));
                editedReminder.put("TYPE", data.getIntExtra("TYPE", 0));
                // The new alarm uses the PIRC carried back in the result, not the one just read
                // from the old file.
                editedReminder.put("PIRC", data.getIntExtra("PIRC", 0));
                editedReminder.put("ALARMACTIVE", true);

                //Creating Intent For Alarm Receiver Class
                Intent editedIntent = new Intent(appContext, AlarmReceiver.class);
                // TYPE 2 means notification ("NOT") and TYPE 1 means alarm ("ALARM"); any other
                // value leaves ALARMTYPE unset.
                if (editedReminder.getInt("TYPE") == 2) {
                    editedIntent.putExtra("ALARMTYPE", "NOT");
                } else if (editedReminder.getInt("TYPE") == 1) {
                    editedIntent.putExtra("ALARMTYPE", "ALARM");
                }
                editedIntent.putExtra("TITLE", editedReminder.getString("TITLE"));
                editedIntent.putExtra("COLOR", editedReminder.getInt("COLOR"));
                // ALARMSOUND is read fresh from settings.json; if that file cannot be parsed, the
                // JSONException ends this branch after the old alarm and file were already
                // removed, so the edit is not written.
                editedIntent.putExtra("ALARMSOUND", new JSONObject(readFile("settings.json", true)).getString("ALARMSOUND"));
                editedIntent.putExtra("VIBRATION", vibrationSetting);
                editedIntent.putExtra("AUTODEL", autoDeleteWhenFinished);
                PendingIntent editedPendingIntent = PendingIntent.getBroadcast(appContext, editedReminder.getInt("PIRC"), editedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //Setting Alarm For Edited Reminder
                Calendar editedAlarm = Calendar.getInstance();
                // Calendar.set with five fields keeps the current seconds and milliseconds;
                // editing at 10:15:42 for 18:30 schedules the broadcast for 18:30:42.
                editedAlarm.set(editedReminder.getInt("YEAR"), editedReminder.getInt("MONTH"), editedReminder.getInt("DAY"),
                        editedReminder.getInt("HOUR"), editedReminder.getInt("MINUTE"));
                alarmManager.set(AlarmManager.RTC_WAKEUP, editedAlarm.getTimeInMillis(), editedPendingIntent);

                //Saving Edited Reminder As [Reminder] File Into Phone
                writeFile(data.getStringExtra("TITLE") + ".json", editedReminder.toString(), false);

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        //If Added A New Reminder
        if (resultCode == 5) {
            // Add branch: builds the alarm time, schedules the broadcast under a new request code,
            // and then saves the reminder so that its PIRC can later be used to cancel that same
            // broadcast.
            try {
                //Converting To Calendar Format Because Those are Used To Create An Alarm
                Calendar alarmBuilder = Calendar.getInstance();
                //Setting Date & Time To Calendar Type In Order To Use Calendar.set()
                alarmBuilder.set(data.getIntExtra("YEAR", 0), data.getIntExtra("MONTH", 0) - 1, data.getIntExtra("DAY", 0), data.getIntExtra("HOUR", 0),
                        data.getIntExtra("MINUTE", 0));

                //Telling User That Reminder Is Set...
                Context context = getApplicationContext();
                CharSequence text = "Reminder Set!";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                //Using Current Time As Request Code
                int requestcode = (int) System.currentTimeMillis();
                //Creating Intent For Alarm Receiver Class
                Intent notificationIntent = new Intent(appContext, AlarmReceiver.class);
                notificationIntent.putExtra("TITLE", data.getStringExtra("TITLE"));
                notificationIntent.putExtra("COLOR", data.getIntExtra("COLOR", 0));

                //Getting Alarm Sound For Use In Intent
                JSONObject jsonObject = new JSONObject(readFile("settings.json", true));
                // settings.json starts with ALARMSOUND "NOTSET" from onCreate, so that string is
                // what AlarmReceiver gets until another value is stored.
                notificationIntent.putExtra("ALARMSOUND", jsonObject.getString("ALARMSOUND"));

                //Putting Vibration Setting In Intent
                notificationIntent.putExtra("VIBRATION", vibrationSetting);

                //Putting Auto Delete Setting In Intent
                notificationIntent.putExtra("AUTODEL", autoDeleteWhenFinished);

                //If Reminder Type Identified As Notification
                if (data.getIntExtra("TYPE", 0) == 2) {
                    // Same TYPE mapping as the edit branch; a TYPE of 0 from a missing extra sends
                    // no ALARMTYPE.
                    notificationIntent.putExtra("ALARMTYPE", "NOT");
                    //If Type Was Alarm
                } else if (data.getIntExtra("TYPE", 0) == 1) {
                    notificationIntent.putExtra("ALARMTYPE", "ALARM");
                }

                //Initializing Alarm Intent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestcode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //Setting Intent For App Alarm Manager
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmBuilder.getTimeInMillis(), pendingIntent);

                //Saving Last Reminder As JSONObject
                lastReminder = new JSONObject();
                lastReminder.put("TITLE", data.getStringExtra("TITLE"));
                lastReminder.put("YEAR", data.getIntExtra("YEAR", 0));
                // Saved zero-based like the edit branch, so every reader passes MONTH straight to
                // Calendar.set.
                lastReminder.put("MONTH", data.getIntExtra("MONTH", 0) - 1);
                lastReminder.put("DAY", data.getIntExtra("DAY", 0));
                lastReminder.put("HOUR", data.getIntExtra("HOUR", 0));
                lastReminder.put("MINUTE", data.getIntExtra("MINUTE", 0));
                lastReminder.put("COLOR", data.getIntExtra("COLOR", 0));
                lastReminder.put("TYPE", data.getIntExtra("TYPE", 0));
                // The request code is the low 32 bits of the current millisecond time and may be
                // negative; keeping it as PIRC lets the checkbox, delete and edit paths rebuild a
                // matching PendingIntent.
                lastReminder.put("PIRC", requestcode);
                lastReminder.put("ALARMACTIVE", true);

                //Saving Last Reminder As [Reminder] File Into Phone
                writeFile(data.getStringExtra("TITLE") + ".json", lastReminder.toString(), false);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        //Update UI After Adding Or Editing
        refreshReminderList();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Handles Clicks On Checkboxes, Menu Buttons And Reminder Rows
    @Override
    public void onClick(View view) {

        // The id equals the reminder's index in the parallel lists, because refreshReminderList
        // sets each view's id to reminderCount.
        int viewId = view.getId();

        // Every view that refreshReminderList registers with this listener has a tag: "Checkbox",
        // "Button", or "TableLayout" for rows, which falls through to the final branch.
        if (view.getTag().equals("Checkbox")) {
            try {
                JSONObject jsonObject = new JSONObject(readFile(titleViews.get(viewId).getText().toString() + ".json", false));

                // A CheckBox toggles before its click listener runs, so isChecked is the new
                // state. Unchecking, or clicking a reminder whose alarm is inactive, reschedules
                // it; checking an active reminder asks for confirmation instead.
                if (!checkBoxes.get(viewId).isChecked() || !jsonObject.getBoolean("ALARMACTIVE")) {
                    Calendar alarmBuilder = Calendar.getInstance();
                    //Setting Date & Time To Calendar Type In Order To Use Calendar.set()
                    alarmBuilder.set(jsonObject.getInt("YEAR"), jsonObject.getInt("MONTH"), jsonObject.getInt("DAY"), jsonObject.getInt("HOUR"),
                            jsonObject.getInt("MINUTE"));

                    Calendar now = Calendar.getInstance();

                    // A 2000 ms margin means a reminder due within the next two seconds counts as
                    // overdue; for example, one due 1.5 s from now shows the toast and is not
                    // rescheduled.
                    if (alarmBuilder.getTimeInMillis() > now.getTimeInMillis() + 2000) {

                        // If TYPE is neither 1 nor 2 this stays null, and the putExtra below
                        // throws; the outer catch then logs it and nothing is rescheduled.
                        Intent notificationIntent = null;

                        if (jsonObject.getInt("TYPE") == 2) {
                            notificationIntent = new Intent(appContext, AlarmReceiver.class);
                            notificationIntent.putExtra("ALARMTYPE", "NOT");
                        }

                        if (jsonObject.getInt("TYPE") == 1) {
                            notificationIntent = new Intent(appContext, AlarmReceiver.class);
                            notificationIntent.putExtra("ALARMTYPE", "ALARM");
                        }

                        notificationIntent.putExtra("TITLE", titleViews.get(viewId).getText().toString());
                        notificationIntent.putExtra("COLOR", new JSONObject(readFile(titleViews.get(viewId).getText().toString() + ".json",
                                false)).getInt("COLOR"));

                        //Getting Alarm Sound For Use In Intent
                        //Getting Extra Settings From settings.json
                        JSONObject settingsJsonObject = new JSONObject(readFile("settings.json", true));
                        notificationIntent.putExtra("ALARMSOUND", settingsJsonObject.getString("ALARMSOUND"));

                        //Putting Vibration Setting In Intent
                        notificationIntent.putExtra("VIBRATION", vibrationSetting);

                        //Putting Auto Delete Setting In Intent
                        notificationIntent.putExtra("AUTODEL", autoDeleteWhenFinished);

                        // Reusing the stored PIRC with FLAG_UPDATE_CURRENT replaces any pending
                        // broadcast with that code and refreshes its extras.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, jsonObject.getInt("PIRC"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        //Converting To Calendar Format Because Those are Used To Create An Alarm
                        Calendar alarmSetter = Calendar.getInstance();
                        //Setting Date & Time To Calendar Type In Order To Use Calendar.set()
                        alarmSetter.set(jsonObject.getInt("YEAR"), jsonObject.getInt("MONTH"), jsonObject.getInt("DAY"), jsonObject.getInt("HOUR"),
                                jsonObject.getInt("MINUTE"));
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmSetter.getTimeInMillis(), pendingIntent);

                        jsonObject.remove("ALARMACTIVE");
                        jsonObject.put("ALARMACTIVE", true);
                        //Saving Updated Reminder As [Reminder] File Into Phone
                        deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");
                        // Saving ALARMACTIVE true means the next refresh draws this checkbox
                        // unchecked.
                        writeFile(titleViews.get(viewId).getText().toString() + ".json", jsonObject.toString(), false);
                    } else {
                        // The checkbox keeps its toggled state here, while the file keeps its old
                        // ALARMACTIVE value.
                        Context context = this;
                        CharSequence text = "Reminder is Overdue!";
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }

                } else {
                    // Runs after the dialog closes, using the viewId and jsonObject captured from
                    // this click.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {
                                        // Keeps the box checked and cancels the alarm through the
                                        // same PIRC match before the reminder is saved as
                                        // inactive.
                                        checkBoxes.get(viewId).setChecked(true);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        //Cancel Alarm When User Marks It As Done
                                        Intent cancelAlarm = new Intent(appContext, AlarmReceiver.class);
                                        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(appContext, jsonObject.getInt("PIRC"), cancelAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                                        alarmManager.cancel(cancelPendingIntent);

                                        jsonObject.remove("ALARMACTIVE");
                                        jsonObject.put("ALARMACTIVE", false);
                                        //Saving Updated Reminder As [Reminder] File Into Phone
                                        deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");
                                        writeFile(titleViews.get(viewId).getText().toString() + ".json", jsonObject.toString(), false);

                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Answering No unchecks the box again, undoing the toggle that
                                    // opened the dialog.
                                    checkBoxes.get(viewId).setChecked(false);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure to mark this reminder complete?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (view.getTag().equals("Button")) {

            // Anchors the popup on the menu button at the same index as the clicked view's id.
            PopupMenu popup = new PopupMenu(this, menuButtons.get(view.getId()));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Items are matched by title text, so the titles in R.menu.popup_menu must be
                    // exactly "Delete" and "Edit".
                    if (item.getTitle().equals("Delete")) {

                        // If the file cannot be parsed, these stay 0 and the cancel below uses
                        // request code 0.
                        int reminderType = 0;
                        int reminderPIRC = 0;

                        try {
                            //Getting The Title Of Clicked Reminder
                            JSONObject jsonObject = new JSONObject(readFile(titleViews.get(viewId).getText().toString() + ".json", false));
                            reminderType = jsonObject.getInt("TYPE");
                            reminderPIRC = jsonObject.getInt("PIRC");

                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        Intent intent = new Intent(appContext, AlarmReceiver.class);
                        //Cancel Related Alarm
                        if (reminderType == 1) {
                            intent = new Intent(appContext, AlarmReceiver.class);
                        }

                        if (reminderType == 2) {
                            intent = new Intent(appContext, AlarmReceiver.class);
                        }
                        // Whatever TYPE was read, the intent targets AlarmReceiver, so only
                        // reminderPIRC decides which scheduled broadcast is matched and cancelled.
                        alarmManager.cancel(PendingIntent.getBroadcast(appContext, reminderPIRC, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        //Delete Reminder File From ReminderFiles
                        deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");

                        // Rebuilding drops the deleted reminder's row, since the tables are
                        // refilled from the files that remain.
                        refreshReminderList();
                    }

                    if (item.getTitle().equals("Edit")) {
                        Intent openEditReminder = new Intent(MainActivity.this, EditReminder.class);
                        // Request code 2 is not used for dispatch; EditReminder must finish with
                        // result code 2 for onActivityResult to apply the edit.
                        openEditReminder.putExtra("ID", viewId);
                        openEditReminder.putExtra("ADD", false);
                        startActivityForResult(openEditReminder, 2);
                    }
                    return true;
                }
            });

            popup.show();

        } else {
            // A row click opens the same editor with only ID, without the ADD extra that the popup
            // sends.
            Intent openEditReminder = new Intent(this, EditReminder.class);
            openEditReminder.putExtra("ID", viewId);
            startActivityForResult(openEditReminder, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the context and AlarmManager are assigned, then the folders and
        // default settings are created, and only then is the list built from /reminders.
        super.onCreate(savedInstanceState);

        //Initializing Crashlytics To See Unhandled Errors
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // Needs to be set before any readFile call, since readFile builds its paths from
        // appContext.
        appContext = getApplicationContext(); //Declaring Context
        //Initializing Alarm Manager For Application
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //Initializing Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Creating Navigation Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Getting Screen Dimensions For Per Pixel Calculations
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Pixel sizes captured once here feed the headline and title widths in
        // refreshReminderList.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        //Initializing TableLayouts Here To Allow Reminder Listing To Use Them.
        overdueTable = new TableLayout(this);

        soonTable = new TableLayout(this);

        upcomingTable = new TableLayout(this);

        //Initializing LinearLayout For TableLayouts To Add
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

        // Starts empty; the add branch of onActivityResult replaces it.
        lastReminder = new JSONObject();

        //Declaring Local Variables For FileCreationCheck
        File fileDir = new File(getFilesDir() + "/reminders");
        // Both folders must exist before writeFile and listFiles use them; refreshReminderList
        // relies on /reminders being present.
        if (fileDir.exists() == false) {
            fileDir.mkdir();
        }

        File settingsDir = new File(getFilesDir() + "/settings");
        if (settingsDir.exists() == false) {
            settingsDir.mkdir();
        }

        File gotHereBefore = new File(getFilesDir() + "/settings", "settings.json");

        // If Settings File Not Created Yet, Create It With Defaults
        try {
            JSONObject settings = new JSONObject();
            settings.put("DONOTDISTURB", false);
            settings.put("ALARMSOUND", "NOTSET");

            // Defaults are written only on first run, so existing DONOTDISTURB and ALARMSOUND
            // values are kept.
            if (gotHereBefore.exists() == false) {
                writeFile("settings.json", settings.toString(), true);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        //Calling RefreshList Method For First Time
        refreshReminderList();

        //Adding TableLayouts To Layout
        layout.addView(overdueTable);
        // The tables were filled before being attached, so the first layout pass already shows the
        // reminders.
        layout.addView(soonTable);
        layout.addView(upcomingTable);

        //Asking Needed Permissions
        if (hasStoragePermission() == false) {
            // Request code 1 asks for external-storage write access.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        //Initializing Settings String From SharedPreferences
        //Vibration
        SharedPreferences settingsPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per onCreate; changes made in SettingsActivity reach new alarms only after the
        // activity is recreated.
        vibrationSetting = settingsPreference.getString("vibration", "NOTSET");
        //Delete When Finished
        autoDeleteWhenFinished = settingsPreference.getBoolean("deletewhenfinished", false);
        //Default Delivery
        defaultDelivery = settingsPreference.getString("defdel", "NOTSET");
    }

    //Updates All Reminders And Puts Them Into [Overdue], [Soon] And [Upcoming] Tables
    public void refreshReminderList() {

        // Only JSONException is caught, so a reminder file that reads as empty or malformed stops
        // the loop and leaves the remaining files unlisted.
        try {
            //Removing All Views
            overdueTable.removeAllViews();
            // Clearing first prevents rows from a previous refresh being shown twice.
            soonTable.removeAllViews();
            upcomingTable.removeAllViews();

            //Headlines For Tables
            TextView overdueHeadLine = new TextView(this);
            // Each table gets a centered, full-width headline as child 0, which the empty-table
            // check at the end depends on.
            overdueHeadLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            overdueHeadLine.setMinimumWidth(screenWidth);
            overdueHeadLine.setMaxWidth(screenWidth);
            overdueHeadLine.setText("Overdue");
            overdueHeadLine.setTextSize(15);

            TextView soonHeadLine = new TextView(this);
            soonHeadLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            soonHeadLine.setMinimumWidth(screenWidth);
            soonHeadLine.setMaxWidth(screenWidth);
            soonHeadLine.setText("In 24 Hours");
            soonHeadLine.setTextSize(15);

            TextView upcomingHeadLine = new TextView(this);
            upcomingHeadLine.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            upcomingHeadLine.setMinimumWidth(screenWidth);
            upcomingHeadLine.setMaxWidth(screenWidth);
            upcomingHeadLine.setText("Upcoming");
            upcomingHeadLine.setTextSize(15);

            //Adding Headlines Into Tables As First Table Item
            overdueTable.addView(overdueHeadLine);
            soonTable.addView(soonHeadLine);
            upcomingTable.addView(upcomingHeadLine);

            //Getting All Files Under [reminders] Folder
            File currentFile = new File(getFilesDir() + "/reminders");
            // listFiles gives null if the folder is missing, which is why onCreate creates it
            // first; the order of the files is not defined, so the row order within a table
            // follows whatever order is returned.
            File[] reminderFiles = currentFile.listFiles();

            JSONObject jsonObject;
            //If There Is Reminder Inside /reminders/ Directory
            if (reminderFiles.length > 0) {

                for (int i = 0; i < reminderFiles.length; i++) {
                    // getName gives only the file name, which readFile resolves again under the
                    // reminders folder.
                    jsonObject = new JSONObject(readFile(reminderFiles[i].getName(), false));

                    Calendar alarmBuilder = Calendar.getInstance();
                    //Setting Date & Time To Calendar Type In Order To Use Calendar.set()
                    alarmBuilder.set(jsonObject.getInt("YEAR"), jsonObject.getInt("MONTH"), jsonObject.getInt("DAY"), jsonObject.getInt("HOUR"),
                            jsonObject.getInt("MINUTE"));

                    //Setting Checkboxes
                    checkBoxes.add(new CheckBox(this));
                    // The id lets onClick map a click on this checkbox back to its list index.
                    checkBoxes.get(reminderCount).setText("");
                    checkBoxes.get(reminderCount).setWidth(dpToPx(30f, this));
                    checkBoxes.get(reminderCount).setTag("Checkbox");
                    checkBoxes.get(reminderCount).setId(reminderCount);
                    //Marks Checkbox As Checked If Alarm Is Finished;
                    if (jsonObject.getBoolean("ALARMACTIVE") == false) {
                        checkBoxes.get(reminderCount).setChecked(true);
                    }
                    checkBoxes.get(reminderCount).setOnClickListener(this);

                    titleViews.add(new TextView(this));
                    // The 75dp taken off the screen width leaves room for the 30dp checkbox and
                    // the menu button on the same line.
                    titleViews.get(reminderCount).setMinimumWidth(screenWidth - dpToPx(75f, this));
                    titleViews.get(reminderCount).setMaxWidth(screenWidth - dpToPx(75f, this));
                    titleViews.get(reminderCount).setMaxLines(1);
                    //The Title Is Shown As Saved, Since It Also Names The Reminder's File
                    titleViews.get(reminderCount).setText(jsonObject.getString("TITLE"));

                    //Formatting Date
                    dateViews.add(new TextView(this));
                    SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy/MM/dd");
                    String dateFormattedToString = formattedDate.format(alarmBuilder.getTime());
                    // The padding spaces set the gap between the dot, the date and the time, since
                    // the row has no margins.
                    dateViews.get(reminderCount).setText("   " + dateFormattedToString + "        ");

                    //Formatting Time
                    timeViews.add(new TextView(this));
                    SimpleDateFormat formattedTime = new SimpleDateFormat("HH:mm");
                    String timeFormattedToString = formattedTime.format(alarmBuilder.getTime());
                    timeViews.get(reminderCount).setText(timeFormattedToString);

                    menuButtons.add(new ImageButton(this));
                    menuButtons.get(reminderCount).setBackground(AppCompatResources.getDrawable(this, R.drawable.menubutton));
                    // Shifts the button down 5dp to line it up with the title text.
                    menuButtons.get(reminderCount).setY(menuButtons.get(reminderCount).getY() + dpToPx(5f, this));
                    menuButtons.get(reminderCount).setId(reminderCount);
                    menuButtons.get(reminderCount).setOnClickListener(this);
                    menuButtons.get(reminderCount).setTag("Button");

                    //Adding Title and CheckBox to same layout
                    TableLayout borderLayout = (TableLayout) getLayoutInflater().inflate(R.layout.tablelayout, null);
                    LinearLayout titleNCBLayout = new LinearLayout(this);
                    titleNCBLayout.setOrientation(LinearLayout.HORIZONTAL);
                    titleNCBLayout.addView(titleViews.get(reminderCount));
                    titleNCBLayout.addView(checkBoxes.get(reminderCount));
                    titleNCBLayout.addView(menuButtons.get(reminderCount));

                    //Adding Layouts Into Layout
                    LinearLayout dateNTimeLayout = new LinearLayout(this);
                    //Colored Dot For Notifying Reminder Color
                    ImageView reminderDot = new ImageView(this);
                    reminderDot.setBackgroundResource(R.drawable.circle);
                    ((GradientDrawable) reminderDot.getBackground()).setColor(jsonObject.getInt("COLOR"));

                    dateNTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
                    dateNTimeLayout.addView(reminderDot);
                    dateNTimeLayout.addView(dateViews.get(reminderCount));
                    dateNTimeLayout.addView(timeViews.get(reminderCount));

                    //Initializing TableRow(s)
                    rowLayouts.add(borderLayout);
                    rowLayouts.get(reminderCount).addView(titleNCBLayout);
                    rowLayouts.get(reminderCount).addView(dateNTimeLayout);
                    // The "TableLayout" tag matches neither checked tag, so a row click opens
                    // EditReminder in onClick.
                    rowLayouts.get(reminderCount).setTag("TableLayout");
                    rowLayouts.get(reminderCount).setId(reminderCount);
                    rowLayouts.get(reminderCount).setOnClickListener(this);

                    //Setting Alarm Time And Current Time To Calendar Types...
                    Calendar now = Calendar.getInstance();
                    Calendar dueTime = Calendar.getInstance();
                    dueTime.set(jsonObject.getInt("YEAR"), jsonObject.getInt("MONTH"), jsonObject.getInt("DAY"), jsonObject.getInt("HOUR"),
                            jsonObject.getInt("MINUTE"));

                    //Converting Calendar To Millis
                    long dueMillis = dueTime.getTimeInMillis();
                    long nowMilis = now.getTimeInMillis();

                    //If Time Is > Now, Reminder Is Not Overdue
                    if (dueMillis > nowMilis) {
                        //If Time Is Within 24 Hours, Add To Soon Table; Else Add To Upcoming Table
                        long twentyFourHours = AlarmManager.INTERVAL_DAY;
                        // AlarmManager.INTERVAL_DAY is 86,400,000 ms; a reminder due in 23 hours
                        // goes to the soon table, and one due in 25 hours goes to upcoming.
                        if (dueMillis - twentyFourHours <= nowMilis) {
                            soonTable.addView(rowLayouts.get(reminderCount));
                        } else {
                            upcomingTable.addView(rowLayouts.get(reminderCount));
                        }
                        //If Now Is > Time, Then Reminder Is Overdue
                    } else {
                        // A reminder due exactly now, or earlier, is overdue because the
                        // comparison above is strict.
                        overdueTable.addView(rowLayouts.get(reminderCount));
                    }
                    //Incrementing For New Reminders
                    reminderCount++;
                }
            }

            //Removing Empty TableViews
            if (overdueTable.getChildCount() < 2) {
                // A child count below 2 means only the headline is present, so the headline is
                // removed as well and the empty section disappears.
                overdueTable.removeAllViews();
            }

            if (soonTable.getChildCount() < 2) {
                soonTable.removeAllViews();
            }

            if (upcomingTable.getChildCount() < 2) {
                upcomingTable.removeAllViews();
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Relies on the second item of R.menu.main being the checkable Do Not Disturb entry, whose
        // check mark mirrors DONOTDISTURB in settings.json.
        MenuItem item = menu.getItem(1);
        try {
            JSONObject jsonObject = new JSONObject(readFile("settings.json", true));
            // If settings.json is missing or unreadable, the item keeps its state from the menu
            // resource.
            if (jsonObject.getBoolean("DONOTDISTURB") == true) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Started without a result, so returning from settings does not refresh the list or
            // reread preferences.
            startActivity(new Intent(appContext, SettingsActivity.class));
        }

        if (id == R.id.action_donotdisturb) {

            // Tapping the ongoing notification opens this activity again.
            Intent resultIntent = new Intent(appContext, MainActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            appContext,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );


            //Notification Builder
            NotificationCompat.Builder doNotDisturbNotification = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setOngoing(true)
                    .setContentTitle("Do Not Disturb is Turned On!")
                    .setContentText("You Won't Hear Notification Or Alarm Sounds")
                    .setContentIntent(resultPendingIntent);

            // Issue the notification
            NotificationManager mNotificationManager =
                    (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            // Notification id 99999 is posted before the branch below; turning the mode off posts
            // it and then cancels the same id at once.
            mNotificationManager.notify(99999, doNotDisturbNotification.build());

            // Android does not toggle checkable option items by itself, so isChecked is still the
            // state before this tap.
            if (item.isChecked()) {
                item.setChecked(false);
                //Cancel Notification When Do Not Disturb Is Turned Off
                mNotificationManager.cancel(99999);

                try {
                    JSONObject jsonObject = new JSONObject(readFile("settings.json", true));
                    jsonObject.remove("DONOTDISTURB");
                    jsonObject.put("DONOTDISTURB", false);
                    deleteReminderFile("settings.json");
                    // writeFile truncates the existing settings.json, so the updated JSON replaces
                    // the old one.
                    writeFile("settings.json", jsonObject.toString(), true);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            } else if (!item.isChecked()) {
                item.setChecked(true);

                try {
                    JSONObject jsonObject = new JSONObject(readFile("settings.json", true));
                    jsonObject.remove("DONOTDISTURB");
                    jsonObject.put("DONOTDISTURB", true);
                    deleteReminderFile("settings.json");
                    writeFile("settings.json", jsonObject.toString(), true);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }

        // Returns the superclass result even when this method has already handled the item.
        return super.onOptionsItemSelected(item);
    }
}
