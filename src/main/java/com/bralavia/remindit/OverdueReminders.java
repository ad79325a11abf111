/*
 * Lists the reminders whose scheduled time has already passed and lets the user complete, re-arm,
 * edit or delete them. Each reminder is a JSON file under filesDir/reminders whose name is its
 * title plus ".json" and whose PIRC value is the request code of its AlarmManager broadcast.
 * refreshReminders reads every file and builds one row of views per file into parallel lists. Only
 * overdue rows are added to the table. onClick picks its action by the clicked view's tag and uses
 * the view id as the index into those lists. An edit comes back through onActivityResult, which
 * cancels the old alarm, replaces the file, schedules the new alarm and rebuilds the list.
 * onCreate must set listLayout, alarmManager, screenWidth and appContext before its first
 * refreshReminders call.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OverdueReminders extends AppCompatActivity implements View.OnClickListener {
    TableLayout listLayout;
    FileInputStream fileInput;
    FileOutputStream fileOutput;
    /**
     * Next free index into the parallel view lists, and the id given to that row's checkbox, menu
     * button and row. It is only ever incremented, so each refresh appends new views after the
     * earlier ones and ids stay unique.
     */
    int reminderCount;
    /**
     * The five view lists and rowLayouts are parallel: index i in each holds a part of the same
     * reminder's row, and view ids equal that index.
     */
    ArrayList<TextView> titleViews = new ArrayList<>();
    ArrayList<TextView> dateViews = new ArrayList<>();
    ArrayList<TextView> timeViews = new ArrayList<>();
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    ArrayList<ImageButton> menuButtons = new ArrayList<>();
    ArrayList<TableLayout> rowLayouts = new ArrayList<>();
    AlarmManager alarmManager;
    int screenHeight;
    /**
     * Window width in pixels, read in onCreate and used to size the title column.
     */
    int screenWidth;
    Context appContext;

    /**
     * Converts dp to pixels using densityDpi over the 160 dpi baseline, truncating toward zero;
     * for example, 30 dp at 480 dpi gives 30 × 3 = 90 px.
     */
    public static int dpToPx(float dp, Context context){
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float pixels = dp * (density / 160);
        return (int) pixels;
    }

    public void removeReminderFile(String filename){
        File file = new File(getFilesDir()+"/reminders",filename);
        // File.delete returns false without throwing when the file is absent, so removing a
        // reminder that has no file does nothing.
        file.delete();
    }

    /**
     * Writes the bytes in the platform default charset, UTF-8 on Android, which readReminderFile
     * decodes.
     */
    public void writeReminderFile(String filename, String fileContent) throws IOException {
        File file = new File(getFilesDir()+"/reminders",filename);
        // createNewFile throws an IOException if the reminders directory does not exist. An
        // existing file is truncated when the stream opens, so the earlier delete calls are not
        // needed for overwriting.
        file.createNewFile();
        fileOutput = new FileOutputStream(file);
        fileOutput.write(fileContent.getBytes());
        fileOutput.close();
    }

    public String readReminderFile(String filename){
        String content = "";
        try {
            // Reads from the same filesDir/reminders directory that the write and remove helpers
            // use.
            File file = new File(this.getApplicationContext().getFilesDir()+"/reminders",filename);
            fileInput = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fileInput, "UTF-8");
            int readChar;
            do {
                readChar = reader.read();
                // The -1 end-of-stream value is not appended, because casting it would add the
                // char 0xFFFF. Every other value is one decoded char.
                if (readChar != -1) {
                    content += Character.toString((char) readChar);
                }
            }
            while (readChar != -1);

            fileInput.close();

        }
        catch (Exception exc){
            // Any failure, such as a missing file, is logged and whatever was read so far is
            // returned. That is "" if opening failed, and new JSONObject("") then throws at the
            // caller.
            Crashlytics.logException(exc);
        }
        return content;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 from EditReminder is handled and the request code is not checked. Any
        // other result leaves files and alarms untouched.
        if(resultCode == 2){
            try {
                // The ID extra is the row index the editor was started with. The old title at that
                // index names the old file, whose PIRC cancels the old alarm.
                JSONObject fileToLoad = new JSONObject(readReminderFile(titleViews.get(data.getIntExtra("ID", 0)).getText().toString() + ".json"));

                Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

                // The stored PIRC is the request code. A PendingIntent match ignores extras, so
                // this bare intent still matches the one that was scheduled with ALARMTYPE and
                // TITLE.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(),
                        fileToLoad.getInt("PIRC"),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(pendingIntent);

            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
            // The old file goes before the new one is written, so a changed title leaves no file
            // under the previous name.
            removeReminderFile(titleViews.get(data.getIntExtra("ID", 0)).getText().toString() + ".json");
            // Seconds and milliseconds keep their current values from getInstance, because set
            // only replaces year through minute.
            Calendar alarmCalendar = Calendar.getInstance();

            // The editor returns a 1-based month and Calendar months are 0-based: MONTH 3 becomes
            // 2, which is March.
            alarmCalendar.set(data.getIntExtra("YEAR", 0),
                    data.getIntExtra("MONTH", 0) - 1,
                    data.getIntExtra("DAY", 0),
                    data.getIntExtra("HOUR", 0),
                    data.getIntExtra("MINUTE", 0));

            JSONObject json = new JSONObject();

            try{
                json.put("TITLE", data.getStringExtra("TITLE"));
                json.put("COLOR", data.getIntExtra("COLOR", 0));
                json.put("YEAR", data.getIntExtra("YEAR", 0));
                // Stored already 0-based, so refreshReminders and onClick pass it to Calendar.set
                // unchanged.
                json.put("MONTH", data.getIntExtra("MONTH", 0)-1);
                json.put("DAY", data.getIntExtra("DAY", 0));
                json.put("HOUR", data.getIntExtra("HOUR", 0));
                json.put("MINUTE", data.getIntExtra("MINUTE", 0));
                json.put("TYPE", data.getIntExtra("TYPE", 0));

                json.put("PIRC", data.getIntExtra("PIRC", 0));

                // A freshly edited reminder is always stored as active, which shows as an
                // unchecked box.
                json.put("ALARMACTIVE", true);

                Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);

                // TYPE 2 maps to a notification and TYPE 1 to an alarm. Any other value adds no
                // ALARMTYPE extra.
                if(data.getIntExtra("TYPE", 0) == 2) {
                    intent.putExtra("ALARMTYPE", "NOT");
                }
                if(data.getIntExtra("TYPE", 0) == 1) {
                    intent.putExtra("ALARMTYPE", "ALARM");
                }

                intent.putExtra("TITLE", data.getStringExtra("TITLE"));

                // With FLAG_UPDATE_CURRENT, an existing PendingIntent with this request code keeps
                // its identity but takes the new TITLE and ALARMTYPE extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(),
                        json.getInt("PIRC"),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP uses wall-clock time. A time already in the past is delivered right
                // away by AlarmManager.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        alarmCalendar.getTimeInMillis(),
                        pendingIntent);

            }
            catch (JSONException e){
                Crashlytics.logException(e);
            }

            try {
                // If this write fails, the old file is already gone and the reminder has no file
                // until it is saved again.
                writeReminderFile(data.getStringExtra("TITLE") + ".json", json.toString());
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
            listLayout.removeAllViews();
            refreshReminders();
        }

    }

    @Override
    public void onBackPressed() {
        // Reports result code 88 to the activity that started this one, then closes.
        setResult(88);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The id is the row index that refreshReminders gave the checkbox, menu button and row
        // view.
        final int id = view.getId();

        // Rows are tagged "TableLayout", so a row click reaches the final else branch.
        if (view.getTag().equals("Checkbox")){
            try {
                final JSONObject fileToLoad = new JSONObject(readReminderFile(titleViews.get(id).getText().toString() + ".json"));

                // The checkbox has already toggled when onClick runs. Checked with the file still
                // active means the user is marking the reminder complete, so a confirmation is
                // shown first. Every other case, unchecking or checking a reminder already stored
                // as inactive, goes to the else branch, which re-arms the alarm.
                if(checkBoxes.get(id).isChecked() && fileToLoad.getBoolean("ALARMACTIVE")){
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    try {
                                        // Keeps the box checked after the dialog closes.
                                        checkBoxes.get(id).setChecked(true);

                                        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                                        Intent intent = new Intent(appContext, AlarmReceiver.class);
                                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                                appContext,
                                                fileToLoad.getInt("PIRC"),
                                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        // The cancel matches by the PIRC request code alone,
                                        // because PendingIntent matching ignores extras.
                                        alarmManager.cancel(pendingIntent);

                                        fileToLoad.remove("ALARMACTIVE");
                                        fileToLoad.put("ALARMACTIVE", false);

                                        // Rewrites the file under the same name with ALARMACTIVE
                                        // false, so the next refresh shows the box checked.
                                        removeReminderFile(titleViews.get(id).getText().toString() + ".json");
                                        writeReminderFile(titleViews.get(id).getText().toString() + ".json", fileToLoad.toString());

                                    }catch (Exception e){
                                        Crashlytics.logException(e);

                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    checkBoxes.get(id).setChecked(false);
                                    break;
                            }
                        }
                    };

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setMessage("Are you sure to mark this reminder complete?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();

                }else{
                    // Builds the same extras onActivityResult uses, so the alarm fires with the
                    // same type and title.
                    Intent intent = new Intent(appContext, AlarmReceiver.class);
                    if(fileToLoad.getInt("TYPE") == 2) {
                        intent.putExtra("ALARMTYPE", "NOT");
                    }
                    if(fileToLoad.getInt("TYPE") == 1) {
                        intent.putExtra("ALARMTYPE", "ALARM");
                    }
                    intent.putExtra("TITLE", titleViews.get(id).getText().toString());

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            appContext,
                            fileToLoad.getInt("PIRC"),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Calendar toSetCalendar = Calendar.getInstance();

                    // MONTH is stored 0-based and passed as is. Seconds come from the current
                    // time.
                    toSetCalendar.set(fileToLoad.getInt("YEAR"),
                            fileToLoad.getInt("MONTH"),
                            fileToLoad.getInt("DAY"),
                            fileToLoad.getInt("HOUR"),
                            fileToLoad.getInt("MINUTE"));

                    // Listed reminders are overdue, so this past time makes AlarmManager deliver
                    // the broadcast almost at once.
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            toSetCalendar.getTimeInMillis(),
                            pendingIntent);

                    fileToLoad.remove("ALARMACTIVE");
                    fileToLoad.put("ALARMACTIVE", true);

                    removeReminderFile(titleViews.get(id).getText().toString() + ".json");
                    writeReminderFile(titleViews.get(id).getText().toString() + ".json", fileToLoad.toString());
                }

            }catch (Exception e){
                Crashlytics.logException(e);
            }

        }else if(view.getTag().equals("Button")){
            // Anchors the popup at the menu button with the same index as the clicked view.
            PopupMenu popupMenu = new PopupMenu(this, menuButtons.get(view.getId()));

            popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Items are told apart by their displayed titles from the popup_menu resource.
                    if(item.getTitle().equals("Delete")){
                        // The default empty object makes getInt throw when the file is unreadable,
                        // leaving pirc at 0, and the cancel below then uses request code 0.
                        JSONObject toDeleteJSON = new JSONObject();
                        int pirc = 0;

                        try {
                            toDeleteJSON = new JSONObject(readReminderFile(titleViews.get(id).getText().toString() + ".json"));
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        try {
                            pirc = toDeleteJSON.getInt("PIRC");
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                        alarmManager.cancel(PendingIntent.getBroadcast(appContext, pirc, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        removeReminderFile(titleViews.get(id).getText().toString() + ".json");
                        // Rebuilds the table. The deleted file is no longer listed, and fresh
                        // views are appended to the lists.
                        refreshReminders();
                    }

                    if(item.getTitle().equals("Edit")){
                        Intent intent = new Intent(OverdueReminders.this, EditReminder.class);
                        intent.putExtra("ID", id);
                        // Request code 2 starts the editor; onActivityResult acts when it returns
                        // result code 2.
                        startActivityForResult(intent, 2);
                    }
                    return true;
                }
            });

            popupMenu.show();

        }else {
            // A row tap opens the editor the same way the Edit menu item does.
            Intent intent = new Intent(this, EditReminder.class);
            intent.putExtra("ID", id);
            startActivityForResult(intent, 2);
        }
    }

    @SuppressWarnings("deprecation")
    void refreshReminders() {

        // Clears only the visible table. The view lists keep earlier entries, and new ones are
        // added from reminderCount onward.
        listLayout.removeAllViews();

        try {
            // The reminders directory must exist for listFiles to return an array. Rows follow
            // listFiles order, which has no defined sort.
            File[] files = new File(getFilesDir()+"/reminders").listFiles();

            if(files.length > 0) {

                for (int i = 0; i < files.length; i++) {
                    JSONObject fileToLoad = new JSONObject(readReminderFile(files[i].getName()));
                    Calendar calendar = Calendar.getInstance();

                    calendar.set(fileToLoad.getInt("YEAR"), fileToLoad.getInt("MONTH"), fileToLoad.getInt("DAY"), fileToLoad.getInt("HOUR"), fileToLoad.getInt("MINUTE"));

                    checkBoxes.add(new CheckBox(OverdueReminders.this));
                    checkBoxes.get(reminderCount).setText("");
                    checkBoxes.get(reminderCount).setWidth(dpToPx(30f, OverdueReminders.this));
                    checkBoxes.get(reminderCount).setTag("Checkbox");
                    // The id equals the list index, which onClick uses to find this row's title
                    // and checkbox.
                    checkBoxes.get(reminderCount).setId(reminderCount);
                    // A finished alarm shows as checked, as on the main screen.
                    if (fileToLoad.getBoolean("ALARMACTIVE") == false) {
                        checkBoxes.get(reminderCount).setChecked(true);
                    }
                    checkBoxes.get(reminderCount).setOnClickListener(this);

                    titleViews.add(new TextView(OverdueReminders.this));
                    // The title column is the screen width minus 75 dp for the checkbox and menu
                    // button; for example, 1080 px at 480 dpi gives 1080 − 225 = 855 px.
                    titleViews.get(reminderCount).setMinimumWidth(screenWidth - dpToPx(75f, OverdueReminders.this));
                    titleViews.get(reminderCount).setMaxWidth(screenWidth - dpToPx(75f, OverdueReminders.this));
                    titleViews.get(reminderCount).setMaxLines(1);
                    String name = fileToLoad.getString("TITLE");
                    // Shown as saved: the title plus ".json" is the file name that onClick reads.
                    titleViews.get(reminderCount).setText(name);

                    dateViews.add(new TextView(OverdueReminders.this));
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    String date = dateFormat.format(calendar.getTime());
                    dateViews.get(reminderCount).setText("   " + date + "        ");

                    timeViews.add(new TextView(OverdueReminders.this));
                    DateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    String time = timeFormat.format(calendar.getTime());
                    timeViews.get(reminderCount).setText(time);

                    menuButtons.add(new ImageButton(OverdueReminders.this));
                    menuButtons.get(reminderCount).setBackground(AppCompatResources.getDrawable(OverdueReminders.this, R.drawable.menubutton));
                    // Moves the menu button down 5 dp from its current position.
                    menuButtons.get(reminderCount).setY(menuButtons.get(reminderCount).getY() + dpToPx(5f, OverdueReminders.this));
                    menuButtons.get(reminderCount).setId(reminderCount);
                    menuButtons.get(reminderCount).setOnClickListener(this);
                    menuButtons.get(reminderCount).setTag("Button");

                    // Each row inflates its own TableLayout, so no views are shared between rows.
                    final TableLayout tableLayout = (TableLayout) getLayoutInflater().inflate(R.layout.tablelayout, null);

                    final LinearLayout titleLayout = new LinearLayout(OverdueReminders.this);
                    titleLayout.setOrientation(LinearLayout.HORIZONTAL);

                    titleLayout.addView(titleViews.get(reminderCount));
                    titleLayout.addView(checkBoxes.get(reminderCount));
                    titleLayout.addView(menuButtons.get(reminderCount));

                    LinearLayout dateLayout = new LinearLayout(OverdueReminders.this);
                    ImageView indicator = new ImageView(OverdueReminders.this);
                    indicator.setBackgroundResource(R.drawable.circle);
                    // The cast requires R.drawable.circle to be a shape drawable. Its fill is set
                    // to the stored COLOR integer.
                    GradientDrawable indicatorDrawable = (GradientDrawable) indicator.getBackground();
                    int color = fileToLoad.getInt("COLOR");
                    indicatorDrawable.setColor(color);

                    dateLayout.setOrientation(LinearLayout.HORIZONTAL);

                    dateLayout.addView(indicator);
                    dateLayout.addView(dateViews.get(reminderCount));
                    dateLayout.addView(timeViews.get(reminderCount));


                    rowLayouts.add(tableLayout);

                    rowLayouts.get(reminderCount).addView(titleLayout);
                    rowLayouts.get(reminderCount).addView(dateLayout);

                    rowLayouts.get(reminderCount).setTag("TableLayout");
                    rowLayouts.get(reminderCount).setId(reminderCount);
                    // Makes the whole row clickable; its "TableLayout" tag sends the click to the
                    // editor.
                    rowLayouts.get(reminderCount).setOnClickListener(this);

                    // Rows are built for every file, including ones due in the future, but only
                    // added to the table when due.
                    Calendar currentCalendar = Calendar.getInstance();

                    Calendar alarmCalendar = Calendar.getInstance();
                    alarmCalendar.set(fileToLoad.getInt("YEAR"), fileToLoad.getInt("MONTH"), fileToLoad.getInt("DAY"), fileToLoad.getInt("HOUR"), fileToLoad.getInt("MINUTE"));
                    long alarmTime = alarmCalendar.getTimeInMillis();
                    long currentTime = currentCalendar.getTimeInMillis();

                    // Only reminders whose time has already passed are listed
                    if(alarmTime <= currentTime) {
                        listLayout.addView(rowLayouts.get(reminderCount));
                    }

                    // Incremented for every file, shown or not, so indices stay aligned across all
                    // the parallel lists.
                    reminderCount++;

                }

            }

        } catch (JSONException e) {
            // A JSONException from any file ends the loop, so files after it are not read on this
            // refresh.
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up Crashlytics before any method here calls logException.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_overdue_reminders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // alarmManager must be set before refreshReminders or any click uses it.
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the display size in pixels. Only the width is used, to size titles.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        listLayout = (TableLayout) findViewById(R.id.layoutt);
        appContext = getApplicationContext();

        // Runs last, because it needs listLayout, screenWidth and the files directory to be ready.
        refreshReminders();
    }
}
