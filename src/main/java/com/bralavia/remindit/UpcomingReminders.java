/*
 * Lists saved reminders that are due more than a day ahead and lets the user complete, reschedule,
 * edit or delete them. Each reminder is a JSON file in the "reminders" folder under the app's
 * files directory, named by its title plus ".json". Its alarm is a broadcast PendingIntent to
 * AlarmReceiver whose request code is the stored PIRC value. loadReminders builds one row per file
 * into parallel view lists and gives each row's views an id equal to their list position, which
 * onClick uses to find the title and so the file. EditReminder results reach onActivityResult,
 * which cancels the old alarm, rewrites the file, schedules the new alarm and reloads.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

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

public class UpcomingReminders extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Next list position and the id given to that row's views; it is only incremented, never
     * reset, so across reloads it keeps equal to the size of each view list.
     */
    int itemIndex;
    /**
     * The six view lists are parallel: entry n of each belongs to the row whose views carry id n.
     * They are only appended to, so entries from earlier loads stay and ids are not reused.
     */
    ArrayList <TextView> titleViews = new ArrayList<TextView>();
    ArrayList <TextView> dateViews = new ArrayList<TextView>();
    ArrayList <TextView> timeViews = new ArrayList<TextView>();
    ArrayList <CheckBox> checkBoxes = new ArrayList<CheckBox>();
    ArrayList <ImageButton> menuButtons = new ArrayList<ImageButton>();
    ArrayList <TableLayout> rowLayouts = new ArrayList <TableLayout>();
    Context appContext;
    AlarmManager alarmManager;
    /**
     * Held in fields but opened and closed within a single readReminderFile or saveReminderFile
     * call.
     */
    FileInputStream readStream;
    FileOutputStream writeStream;
    /**
     * Set from the display metrics in onCreate and used to size title views, so it must be set
     * before loadReminders runs.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Holds only the rows that pass the due-time filter; the lists may hold more.
     */
    TableLayout reminderContainer;

    /**
     * Scales by densityDpi / 160, so at densityDpi 480 a value of 30 dp gives 3.0 * 30 = 90 px,
     * and at 160 it gives 30 px; the cast truncates fractions.
     */
    public static int dpToPixels(final float dps, final Context context)
    {
        final Resources r = context.getResources();
        return  (int) (r.getDisplayMetrics().densityDpi / 160f * dps);
    }

    /**
     * The boolean from delete is ignored, so a missing file is not reported.
     */
    public void deleteReminderFile(final String filename)
    {
        File reminder = new File(getFilesDir() + "/reminders", filename);
        reminder.delete();
    }

    /**
     * FileOutputStream truncates an existing file, so this overwrites; createNewFile does nothing
     * when the file exists. IOException, such as from a missing reminders folder, goes to the
     * caller.
     */
    public void saveReminderFile(final String filename, final String fileContent) throws IOException
    {
        File reminder = new File(getFilesDir() + "/reminders", filename);
        reminder.createNewFile();
        writeStream = new FileOutputStream(reminder);
        writeStream.write(fileContent.getBytes());
        writeStream.close();
    }

    /**
     * Builds the text one char at a time. Any exception, such as a missing file, is logged and the
     * text read so far is returned. That is "" if the file never opened, which makes the callers'
     * JSONObject constructor throw JSONException.
     */
    public String readReminderFile(final String filename)
    {
        String reminderSave = "";

        try
        {
            File reminder = new File(getApplicationContext().getFilesDir() + "/reminders", filename);
            readStream = new FileInputStream(reminder);
            // Decoded as UTF-8, the charset saveReminderFile writes on Android.
            InputStreamReader reader = new InputStreamReader(readStream, "UTF-8");
            int ch;
            reminderSave = "";
            while((ch = reader.read()) != -1)
            {
                reminderSave += Character.toString((char)ch);
            }
            readStream.close();
            return reminderSave;
        }
        catch (final Exception e)
        {
            Crashlytics.logException(e);
        }

        return reminderSave;
    }

    /**
     * Rebuilds the visible rows from disk. A JSONException from any file ends the loop, so later
     * files are not shown while rows already added stay.
     */
    void loadReminders()
    {
        reminderContainer.removeAllViews();

        try
        {
            final File reminderDirectory = new File(getFilesDir() + "/reminders");
            final File[] fileList = reminderDirectory.listFiles();

            // An empty folder adds nothing and leaves the container empty.
            if (fileList.length > 0)
            {
                for(int i = 0; i < fileList.length; i++)
                {
                    final JSONObject reminder = new JSONObject(readReminderFile(fileList[i].getName()));
                    final Calendar reminderTime = Calendar.getInstance();
                    // Stored MONTH is already zero-based, as Calendar.set expects. Seconds and
                    // milliseconds stay those of the moment getInstance ran.
                    reminderTime.set(reminder.getInt("YEAR"), reminder.getInt("MONTH"),
                            reminder.getInt("DAY"), reminder.getInt("HOUR"), reminder.getInt("MINUTE"));
                    checkBoxes.add(new CheckBox(this));
                    checkBoxes.get(itemIndex).setText("");
                    checkBoxes.get(itemIndex).setWidth(dpToPixels(30, this));
                    checkBoxes.get(itemIndex).setTag("Checkbox");
                    // The id ties this checkbox to list position itemIndex, which onClick reads
                    // back with getId.
                    checkBoxes.get(itemIndex).setId(itemIndex);
                    // A finished alarm shows as checked, as on the main screen.
                    if (reminder.getBoolean("ALARMACTIVE") == false)
                    {
                        checkBoxes.get(itemIndex).setChecked(true);
                    }
                    checkBoxes.get(itemIndex).setOnClickListener(this);
                    titleViews.add(new TextView(this));
                    // Leaves 75 dp for the 30 dp checkbox and the menu button; a 1080 px screen at
                    // densityDpi 480 gives 1080 - 225 = 855 px for the title.
                    titleViews.get(itemIndex).setMinimumWidth(screenWidth - dpToPixels(75, this));
                    titleViews.get(itemIndex).setMaxWidth(screenWidth - dpToPixels(75, this));
                    titleViews.get(itemIndex).setMaxLines(1);
                    // Shown exactly as saved, since the title is also the file name
                    titleViews.get(itemIndex). setText(reminder.getString("TITLE"));
                    dateViews.add(new TextView(this));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    String date = sdf.format(reminderTime.getTime());
                    // The padding spaces separate the date from the time view that follows in the
                    // same row.
                    dateViews.get(itemIndex).setText("   " + date + "        ");
                    timeViews.add(new TextView(this));
                    SimpleDateFormat sdft = new SimpleDateFormat("HH:mm");
                    String time = sdft.format(reminderTime.getTime());
                    timeViews.get(itemIndex).setText(time);
                    menuButtons.add(new ImageButton(this));
                    menuButtons.get(itemIndex).setBackground(AppCompatResources.getDrawable(this, R.drawable.menubutton));
                    // Moves the button 5 dp down relative to its current Y position.
                    menuButtons.get(itemIndex).setY(menuButtons.get(itemIndex).getY() + dpToPixels(5, this));
                    menuButtons.get(itemIndex).setId(itemIndex);
                    menuButtons.get(itemIndex).setOnClickListener(this);
                    menuButtons.get(itemIndex).setTag("Button");
                    TableLayout tableLayout = (TableLayout) getLayoutInflater().inflate(R.layout.tablelayout, null);
                    LinearLayout labelRow = new LinearLayout(this);
                    labelRow.setOrientation(LinearLayout.HORIZONTAL);
                    labelRow.addView(titleViews.get(itemIndex));
                    labelRow.addView(checkBoxes.get(itemIndex));
                    labelRow.addView(menuButtons.get(itemIndex));
                    LinearLayout dateRow = new LinearLayout(this);
                    ImageView colorCircle = new ImageView(this);
                    colorCircle.setBackgroundResource(R.drawable.circle);
                    ((GradientDrawable)colorCircle.getBackground()).setColor(reminder.getInt("COLOR"));
                    dateRow.setOrientation(LinearLayout.HORIZONTAL);
                    dateRow.addView(colorCircle);
                    dateRow.addView(dateViews.get(itemIndex));
                    dateRow.addView(timeViews.get(itemIndex));
                    rowLayouts.add(tableLayout);
                    rowLayouts.get(itemIndex).addView(labelRow);
                    rowLayouts.get(itemIndex).addView(dateRow);
                    rowLayouts.get(itemIndex).setTag("TableLayout");
                    rowLayouts.get(itemIndex).setId(itemIndex);
                    // A tap on the row itself reaches the last branch of onClick, which opens
                    // EditReminder.
                    rowLayouts.get(itemIndex).setOnClickListener(this);
                    Calendar dueCalendar = Calendar.getInstance();
                    Calendar todayCalendar = Calendar.getInstance();
                    dueCalendar.set(reminder.getInt("YEAR"), reminder.getInt("MONTH"), reminder.getInt("DAY"),
                            reminder.getInt("HOUR"), reminder.getInt("MINUTE"));
                    // Example: a reminder due 25 hours from now passes, since 25 h minus 24 h is
                    // still ahead; one due in 23 hours is built into the lists but not added.
                    long dueTime = dueCalendar.getTimeInMillis();
                    long todayTime = todayCalendar.getTimeInMillis();

                    // Only reminders due more than a day from now are shown
                    if (dueTime > todayTime && dueTime - AlarmManager.INTERVAL_DAY > todayTime)
                    {
                        reminderContainer.addView(rowLayouts.get(itemIndex));
                    }

                    // Incremented for hidden rows too, so ids keep matching list positions.
                    itemIndex++;
                }
            }
        }
        catch (final JSONException je)
        {
            Crashlytics.logException(je);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only result code 2 is handled; any other result leaves files and alarms as they are.
        // When it is 2, data must carry ID plus the edited fields.
        if (resultCode == 2)
        {
            JSONObject reminder = null;
            try
            {
                // ID picks the old title and so the old file, whose PIRC is needed to cancel the
                // old alarm before that file is deleted below.
                reminder = new JSONObject(readReminderFile(titleViews.get(data.getIntExtra("ID", 0)).getText().toString() + ".json"));
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), reminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Cancel matches on request code and target component; extras are not part of the
                // match, so a bare intent is enough.
                alarmManager.cancel(pendingIntent);
            }
            catch (final JSONException je)
            {
                Crashlytics.logException(je);
            }
            // Removes the file under the old title, so a renamed reminder does not leave its old
            // file behind; an unchanged title is simply rewritten below.
            deleteReminderFile(titleViews.get(data.getIntExtra("ID", 0)).getText().toString() + ".json");
            Calendar selectedDate = Calendar.getInstance();
            // MONTH is reduced by one to Calendar's zero-based month: an extra of 3 becomes 2,
            // which Calendar reads as March. The same reduced value is stored at MONTH.
            selectedDate.set(data.getIntExtra("YEAR", 0), data.getIntExtra("MONTH", 0) - 1, data.getIntExtra("DAY", 0),
                    data.getIntExtra("HOUR", 0), data.getIntExtra("MINUTE", 0));
            JSONObject reminderObject = new JSONObject();

            try
            {
                reminderObject.put("TITLE", data.getStringExtra("TITLE"));
                reminderObject.put("COLOR", data.getIntExtra("COLOR", 0));
                reminderObject.put("YEAR", data.getIntExtra("YEAR", 0));
                reminderObject.put("MONTH", data.getIntExtra("MONTH", 0) - 1);
                reminderObject.put("DAY", data.getIntExtra("DAY", 0));
                reminderObject.put("HOUR", data.getIntExtra("HOUR", 0));
                reminderObject.put("MINUTE", data.getIntExtra("MINUTE", 0));
                // TYPE is stored so the checkbox branch of onClick can rebuild the same ALARMTYPE
                // extra later.
                reminderObject.put("TYPE", data.getIntExtra("TYPE", 0));
                reminderObject.put("PIRC", data.getIntExtra("PIRC", 0));
                reminderObject.put("ALARMACTIVE", true);
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);

                // TYPE 2 maps to "NOT" and 1 to "ALARM"; any other value sends no ALARMTYPE extra.
                if (data.getIntExtra("TYPE", 0) == 2)
                {
                    alarmIntent.putExtra("ALARMTYPE", "NOT");
                }

                if (data.getIntExtra("TYPE", 0) == 1)
                {
                    alarmIntent.putExtra("ALARMTYPE", "ALARM");
                }

                alarmIntent.putExtra("TITLE", data.getStringExtra("TITLE"));
                // FLAG_UPDATE_CURRENT replaces the extras of a live PendingIntent with the same
                // PIRC, so AlarmReceiver gets the new title and type.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), reminderObject.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
                alarmManager.set(AlarmManager.RTC_WAKEUP, selectedDate.getTimeInMillis(), pendingIntent);
            }
            catch (final JSONException je)
            {
                Crashlytics.logException(je);
            }

            try
            {
                // Saved under the new title; if a put above failed, the object as built so far is
                // saved.
                saveReminderFile(data.getStringExtra("TITLE") + ".json", reminderObject.toString());
            }
            catch (final IOException ie)
            {
                Crashlytics.logException(ie);
            }

            // loadReminders also clears the container, then appends fresh rows after the existing
            // list entries.
            reminderContainer.removeAllViews();
            loadReminders();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Result code 88 tells the starting activity that this screen closed through the back
        // button.
        setResult(88);
        finish();
    }

    @Override
    public void onClick(View button)
    {
        // The id is the row's position in the parallel lists, whichever view of the row was
        // clicked.
        final int viewId = button.getId();

        // The tags set in loadReminders decide the action; any other tag, in practice the row's
        // "TableLayout", falls to the last branch.
        if (button.getTag().equals("Checkbox"))
        {
            try
            {
                final JSONObject reminder = new JSONObject(readReminderFile(titleViews.get(viewId).getText().toString() + ".json"));
                Calendar selectedDate;

                // A confirmation is asked for only when this click checked the box and the alarm
                // is still active. Unchecking, or checking an already inactive reminder, goes to
                // the else branch, which re-arms the alarm.
                if (checkBoxes.get(viewId).isChecked() && reminder.getBoolean("ALARMACTIVE"))
                {
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try
                                    {
                                        checkBoxes.get(viewId).setChecked(true);
                                        // This local AlarmManager shadows the field of the same
                                        // name but refers to the same system service.
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, reminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        alarmManager.cancel(pendingIntent);
                                        // put would replace the key anyway; the stored file then
                                        // records the reminder as finished.
                                        reminder.remove("ALARMACTIVE");
                                        reminder.put("ALARMACTIVE", false);
                                        deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");
                                        saveReminderFile(titleViews.get(viewId).getText().toString() + ".json", reminder.toString());
                                    }
                                    catch (final Exception e)
                                    {
                                        Crashlytics.logException(e);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // "No" undoes the check the click just made.
                                    checkBoxes.get(viewId).setChecked(false);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage("Are you sure to mark this reminder complete?").
                            setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
                }
                else
                {
                    // The intent is rebuilt with the same extras as in onActivityResult, so the
                    // PendingIntent under this PIRC carries the right type and title.
                    Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);

                    if (reminder.getInt("TYPE") == 2)
                    {
                        alarmIntent.putExtra("ALARMTYPE", "NOT");
                    }

                    if (reminder.getInt("TYPE") == 1)
                    {
                        alarmIntent.putExtra("ALARMTYPE", "ALARM");
                    }

                    alarmIntent.putExtra("TITLE", titleViews.get(viewId).getText().toString());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, reminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    selectedDate = Calendar.getInstance();
                    // If the stored time has passed, AlarmManager triggers the alarm at once
                    // rather than skipping it.
                    selectedDate.set(reminder.getInt("YEAR"), reminder.getInt("MONTH"), reminder.getInt("DAY"),
                            reminder.getInt("HOUR"), reminder.getInt("MINUTE"));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, selectedDate.getTimeInMillis(), pendingIntent);
                    reminder.remove("ALARMACTIVE");
                    reminder.put("ALARMACTIVE", true);
                    deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");
                    saveReminderFile(titleViews.get(viewId).getText().toString() + ".json", reminder.toString());
                }
            }
            catch (final Exception e)
            {
                Crashlytics.logException(e);
            }
        }
        else if (button.getTag().equals("Button"))
        {
            // The popup is anchored to the clicked row's menu button, found by the same list
            // position.
            PopupMenu popup = new PopupMenu(this, menuButtons.get(button.getId()));
            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Menu items are matched by their displayed title text from popup_menu.
                    if(item.getTitle().equals("Delete"))
                    {
                        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                        JSONObject reminderObject = new JSONObject();

                        try
                        {
                            reminderObject = new JSONObject(readReminderFile(titleViews.get(viewId).getText().toString() + ".json"));
                        }
                        catch (JSONException e)
                        {
                            Crashlytics.logException(e);
                        }

                        // If the file or its PIRC cannot be read, request code 0 is used for the
                        // cancel.
                        int pirc = 0;

                        try
                        {
                            pirc = reminderObject.getInt("PIRC");
                        }
                        catch (JSONException e)
                        {
                            Crashlytics.logException(e);
                        }

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, pirc, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntent);
                        deleteReminderFile(titleViews.get(viewId).getText().toString() + ".json");
                        // Rebuilds the visible rows so the deleted reminder disappears.
                        loadReminders();
                    }

                    if(item.getTitle().equals("Edit"))
                    {
                        Intent intent = new Intent(UpcomingReminders.this, EditReminder.class);
                        intent.putExtra("ID", viewId);
                        // Request code 2 is passed, but onActivityResult checks only the result
                        // code.
                        startActivityForResult(intent, 2);
                    }

                    return true;
                }
            });

            popup.show();
        }
        else
        {
            // A tap on the row body opens the same editor as the menu's "Edit".
            Intent intent = new Intent(this, EditReminder.class);
            intent.putExtra("ID", viewId);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up first so exceptions logged by the calls below are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_overdue_reminders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size in pixels of the default display, used for title widths.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        reminderContainer = (TableLayout) findViewById(R.id.layoutt);
        appContext = getApplicationContext();
        // Runs last because it needs reminderContainer, screenWidth and alarmManager set above.
        loadReminders();
    }
}
