/*
 * Lists saved reminders due within the next day and lets the user complete, reschedule, edit or
 * delete them. Each reminder is a JSON file named after its title in a reminders folder under the
 * app's files dir. reloadReminders reads every file, builds one row of views per reminder into
 * parallel lists indexed by view id, and adds only the rows due within 24 hours to the table.
 * onClick dispatches on each view's tag: checkboxes toggle the alarm, the menu button offers
 * Delete or Edit, and a row tap opens EditReminder. Edits come back through onActivityResult,
 * which cancels the old alarm, replaces the file, schedules the new alarm and rebuilds the table,
 * with every alarm a broadcast to AlarmReceiver keyed by the stored PIRC request code.
 */
package com.bralavia.remindit;

import android.app.AlarmManager;
import android.app.AlertDialog;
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

import io.fabric.sdk.android.Fabric;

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

public class TodayReminders extends AppCompatActivity implements View.OnClickListener {

    /**
     * Container for the visible rows; it is cleared at the start of each reload.
     */
    TableLayout reminderTable;

    /**
     * Running index used as the view id of each built row. Like the lists below, it is not reset
     * between reloads, so a view's id stays the index of its row's entries in every list.
     */
    int reminderCount;
    /**
     * Filled from the display metrics in onCreate before the first reload; title widths are
     * derived from screenWidth.
     */
    int screenHeight,screenWidth;
    AlarmManager alarmManager;
    Context appContext;
    /**
     * Parallel lists with one entry per reminder read. A completed pass of reloadReminders appends
     * to each and then increments reminderCount, so entries from earlier reloads keep their
     * indexes and new rows get higher ids.
     */
    ArrayList<TextView> titleViews = new ArrayList<>();
    ArrayList<TextView> dateViews = new ArrayList<>();
    ArrayList<TextView> timeViews = new ArrayList<>();
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    ArrayList<ImageButton> menuButtons = new ArrayList<>();
    ArrayList<TableLayout> rowLayouts = new ArrayList<>();
    /**
     * Shared stream fields; each read or save opens and closes its own stream through them.
     */
    FileInputStream inputStream;
    FileOutputStream outputStream;

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates toward zero; 30 dp at 480 dpi
     * gives 30 × 3 = 90 px.
     */
    public static int dpToPx(float dp, Context context){
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return (int)px;
    }

    /**
     * The boolean returned by delete is ignored, so a missing file passes without notice.
     */
    public void deleteReminder(String fileName)
    {
        File currentFile = new File(getFilesDir()+"/reminders",fileName);
        currentFile.delete();
    }

    /**
     * createNewFile does nothing when the file exists and FileOutputStream truncates it, so an
     * existing reminder is replaced. Names are titles plus .json, so saving under a title already
     * in use overwrites that reminder. IO errors reach the caller.
     */
    public void saveReminder(String fileName, String s) throws IOException
    {
        File currentFile = new File(getFilesDir()+"/reminders",fileName);
        currentFile.createNewFile();
        outputStream = new FileOutputStream(currentFile);
        outputStream.write(s.getBytes());
        outputStream.close();
    }

    /**
     * Decodes the file as UTF-8, the charset saveReminder writes on Android. On any failure the
     * partial or empty result is returned, which makes the callers' JSONObject parse throw.
     */
    public String readReminder(String fileName)
    {
        String result="";
        try
        {
            File currentFile= new File(getApplicationContext().getFilesDir()+"/reminders",fileName);
            inputStream = new FileInputStream(currentFile);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            int c;
            result="";
            while((c =  reader.read()) !=-1)
            {
                result= result + Character.toString((char) c);
            }
            inputStream.close();
        }
        catch(Exception e)
        {
            Crashlytics.logException(e);
        }
        return result;
    }

    /**
     * Reports result code 88 to the launching activity before closing this screen.
     */
    @Override
    public void onBackPressed()
    {
        setResult(88);
        finish();
    }

    /**
     * Rebuilds the table from disk. Every file is parsed and gets a full set of views and a list
     * index, but only rows due in the coming 24 hours are added to reminderTable. A JSON error in
     * any file leaves the loop through the outer catch, so later files are skipped.
     */
    void reloadReminders()
    {
        reminderTable.removeAllViews();
        File folder=new File(getFilesDir()+"/reminders");
        try
        {
            File[] savedReminders = folder.listFiles();
            if(savedReminders.length>0)
            {
                for (int i = 0; i < savedReminders.length; i++) {
                    JSONObject currentReminder = new JSONObject(readReminder(savedReminders[i].getName()));
                    Calendar currentReminderDate = Calendar.getInstance();
                    // The stored MONTH is already the zero-based Calendar value, so it is passed
                    // unchanged; seconds keep the current time's value because this set call does
                    // not touch them.
                    currentReminderDate.set(currentReminder.getInt("YEAR"), currentReminder.getInt("MONTH"), currentReminder.getInt("DAY"), currentReminder.getInt("HOUR"), currentReminder.getInt("MINUTE"));
                    checkBoxes.add(new CheckBox(this));
                    checkBoxes.get(reminderCount).setText("");
                    checkBoxes.get(reminderCount).setWidth(dpToPx(30, this));
                    // The tag drives the dispatch in onClick and the id lets the handler find this
                    // row's entries in the lists.
                    checkBoxes.get(reminderCount).setTag("Checkbox");
                    checkBoxes.get(reminderCount).setId(reminderCount);
                    // A finished alarm shows as checked, as on the main screen.
                    if (currentReminder.getBoolean("ALARMACTIVE") == false) {
                        checkBoxes.get(reminderCount).setChecked(true);
                    }
                    checkBoxes.get(reminderCount).setOnClickListener(this);
                    titleViews.add(new TextView(this));
                    // Fixes the title width to the screen width less 75 dp, leaving room for the
                    // checkbox and menu button on the same line.
                    titleViews.get(reminderCount).setMinimumWidth(screenWidth - dpToPx(75, this));
                    titleViews.get(reminderCount).setMaxWidth(screenWidth - dpToPx(75, this));
                    titleViews.get(reminderCount).setMaxLines(1);
                    // The displayed title is later used with ".json" as the file name, so it is
                    // shown exactly as saved.
                    titleViews.get(reminderCount).setText(currentReminder.getString("TITLE"));
                    dateViews.add(new TextView(this));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    // The padding spaces separate the yyyy/MM/dd date from the HH:mm time that
                    // follows in the same horizontal layout.
                    dateViews.get(reminderCount).setText("   " + sdf.format(currentReminderDate.getTime()) + "        ");
                    timeViews.add(new TextView(this));
                    SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
                    timeViews.get(reminderCount).setText(stf.format(currentReminderDate.getTime()));
                    menuButtons.add(new ImageButton(this));
                    menuButtons.get(reminderCount).setBackground(AppCompatResources.getDrawable(this, R.drawable.menubutton));
                    // Shifts the button down by 5 dp within its line.
                    menuButtons.get(reminderCount).setY(menuButtons.get(reminderCount).getY() + dpToPx(5, this));
                    menuButtons.get(reminderCount).setId(reminderCount);
                    menuButtons.get(reminderCount).setOnClickListener(this);
                    menuButtons.get(reminderCount).setTag("Button");
                    // Each row is a fresh copy of the tablelayout resource, holding the title line
                    // above the dot, date and time line.
                    TableLayout rowLayout = (TableLayout) getLayoutInflater().inflate(R.layout.tablelayout, null);
                    LinearLayout titleLayout = new LinearLayout(this);
                    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
                    titleLayout.addView(titleViews.get(reminderCount));
                    titleLayout.addView(checkBoxes.get(reminderCount));
                    titleLayout.addView(menuButtons.get(reminderCount));
                    LinearLayout dateLayout = new LinearLayout(this);
                    ImageView colorDot = new ImageView(this);
                    colorDot.setBackgroundResource(R.drawable.circle);
                    // The cast relies on the circle resource inflating to a GradientDrawable; its
                    // fill is set to the stored COLOR int.
                    GradientDrawable dotDrawable = (GradientDrawable) colorDot.getBackground();
                    dotDrawable.setColor(currentReminder.getInt("COLOR"));
                    dateLayout.setOrientation(LinearLayout.HORIZONTAL);
                    dateLayout.addView(colorDot);
                    dateLayout.addView(dateViews.get(reminderCount));
                    dateLayout.addView(timeViews.get(reminderCount));
                    rowLayouts.add(rowLayout);
                    rowLayouts.get(reminderCount).addView(titleLayout);
                    rowLayouts.get(reminderCount).addView(dateLayout);
                    rowLayouts.get(reminderCount).setTag("TableLayout");
                    rowLayouts.get(reminderCount).setId(reminderCount);
                    rowLayouts.get(reminderCount).setOnClickListener(this);
                    Calendar currentDate = Calendar.getInstance();
                    Calendar lastDate = Calendar.getInstance();
                    lastDate.set(currentReminder.getInt("YEAR"), currentReminder.getInt("MONTH"), currentReminder.getInt("DAY"), currentReminder.getInt("HOUR"), currentReminder.getInt("MINUTE"));
                    long lastDateMili = lastDate.getTimeInMillis();
                    long currentDateMili = currentDate.getTimeInMillis();
                    // Only reminders due within the next 24 hours are shown
                    if (lastDateMili > currentDateMili) {
                        // A reminder 23 hours ahead is shown, one 25 hours ahead is not, and past
                        // ones never are.
                        if (lastDateMili - AlarmManager.INTERVAL_DAY <= currentDateMili) {
                            reminderTable.addView(rowLayouts.get(reminderCount));
                        }
                    }
                    // Incremented for every parsed reminder, shown or not, so hidden reminders
                    // still take an index.
                    reminderCount++;
                }
            }
        } catch (JSONException e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Handles what EditReminder returns; both edit paths start it with request code 2. Result code
     * 2 carries the edited fields, and the ID extra is read as the list index of the edited row,
     * whose shown title names the old file.
     */
    @Override
    protected void onActivityResult(int reqCode ,int resCode, Intent data)
    {
        if(resCode==2)
        {
            try
            {
                JSONObject currentReminder = new JSONObject(readReminder(titleViews.get(data.getIntExtra("ID",0)).getText().toString()+".json"));
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                // PendingIntent matching ignores extras, so a bare AlarmReceiver intent with the
                // old PIRC as request code matches the scheduled alarm and cancels it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), currentReminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
            catch (JSONException e)
            {
                Crashlytics.logException(e);
            }
            // The old file is removed before saving, so a changed title leaves no stale file; with
            // an unchanged title the save below recreates it.
            deleteReminder(titleViews.get(data.getIntExtra("ID",0)).getText().toString()
                    +".json");
            Calendar newCalendar = Calendar.getInstance();
            // The MONTH extra is reduced by one before use: an extra of 3 becomes Calendar value
            // 2, which is March. The same reduced value is stored, so reloads can use it directly.
            newCalendar.set(data.getIntExtra("YEAR",0),data.getIntExtra("MONTH",0)-1,data.getIntExtra("DAY",0),data.getIntExtra("HOUR",0),data.getIntExtra("MINUTE",0));
            JSONObject newReminder= new JSONObject();
            try
            {
                newReminder.put("TITLE",data.getStringExtra("TITLE"));
                newReminder.put("COLOR",data.getIntExtra("COLOR",0));
                newReminder.put("YEAR",data.getIntExtra("YEAR",0));
                newReminder.put("MONTH",data.getIntExtra("MONTH",0)-1);
                newReminder.put("DAY",data.getIntExtra("DAY",0));
                newReminder.put("HOUR",data.getIntExtra("HOUR",0));
                newReminder.put("MINUTE",data.getIntExtra("MINUTE",0));
                newReminder.put("TYPE",data.getIntExtra("TYPE",0));
                newReminder.put("PIRC",data.getIntExtra("PIRC",0));
                // An edited reminder always starts active, whatever its checkbox showed.
                newReminder.put("ALARMACTIVE",true);
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                // TYPE 2 sends ALARMTYPE NOT and TYPE 1 sends ALARM; any other value sends no
                // ALARMTYPE extra.
                if(data.getIntExtra("TYPE",0)==2) {
                    alarmIntent.putExtra("ALARMTYPE", "NOT");
                }
                if(data.getIntExtra("TYPE",0)==1) {
                    alarmIntent.putExtra("ALARMTYPE", "ALARM");
                }
                alarmIntent.putExtra("TITLE", data.getStringExtra("TITLE"));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), newReminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP fires at the wall-clock time and wakes the device;
                // FLAG_UPDATE_CURRENT makes the pending intent carry the new title and type.
                alarmManager.set(AlarmManager.RTC_WAKEUP, newCalendar.getTimeInMillis(), pendingIntent);
            }
            catch (JSONException e)
            {
                Crashlytics.logException(e);
            }
            try
            {
                // Saved under the new title, which becomes the row's text after the reload and so
                // the name that later lookups build.
                saveReminder(data.getStringExtra("TITLE")+".json",newReminder.toString());
            }
            catch (IOException e)
            {
                Crashlytics.logException(e);
            }
            reminderTable.removeAllViews();
            reloadReminders();
        }
    }

    /**
     * Routes clicks by the tag set in reloadReminders; the view id indexes the parallel lists for
     * that row.
     */
    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();
        if(view.getTag().equals("Checkbox"))
        {
            try
            {
                final JSONObject reminder = new JSONObject(readReminder(titleViews.get(id).getText().toString()+".json"));
                // The box has already toggled when this runs, so isChecked is the new state.
                // Ticking an active reminder asks for confirmation; every other case, unticking or
                // ticking one already inactive, reschedules it and marks it active.
                if(checkBoxes.get(id).isChecked() && reminder.getBoolean("ALARMACTIVE"))
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // Yes stops the alarm and persists ALARMACTIVE as false; No undoes
                                // the tick.
                                case DialogInterface.BUTTON_POSITIVE:
                                    try
                                    {
                                        checkBoxes.get(id).setChecked(true);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                                        PendingIntent pendingIt  = PendingIntent.getBroadcast(appContext, reminder.getInt("PIRC") , alarmIntent , PendingIntent.FLAG_UPDATE_CURRENT);
                                        alarmManager.cancel(pendingIt);
                                        reminder.remove("ALARMACTIVE");
                                        reminder.put("ALARMACTIVE",false);
                                        // Deleting then saving rewrites the file under the same
                                        // title with the updated flag.
                                        deleteReminder(titleViews.get(id).getText().toString()+".json");
                                        saveReminder(titleViews.get(id).getText().toString()+".json" , reminder.toString());
                                    }
                                    catch(Exception e)
                                    {
                                        Crashlytics.logException(e);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    checkBoxes.get(id).setChecked(false);
                                    break;

                                // The builder adds no neutral button, so this case does nothing.
                                case DialogInterface.BUTTON_NEUTRAL:

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Are you sure to mark this reminder complete?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();

                }
                else
                {
                    Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                    if(reminder.getInt("TYPE")==2) {
                        alarmIntent.putExtra("ALARMTYPE", "NOT");
                    }
                    if(reminder.getInt("TYPE")==1) {
                        alarmIntent.putExtra("ALARMTYPE", "ALARM");
                    }
                    alarmIntent.putExtra("TITLE",titleViews.get(id).getText().toString());
                    PendingIntent pendingIt  = PendingIntent.getBroadcast(appContext, reminder.getInt("PIRC") , alarmIntent , PendingIntent.FLAG_UPDATE_CURRENT );
                    Calendar newCalendar = Calendar.getInstance();
                    // The stored MONTH is already zero-based, unlike the EditReminder extra, so no
                    // adjustment is made.
                    newCalendar.set(reminder.getInt("YEAR"),reminder.getInt("MONTH"),reminder.getInt("DAY"),reminder.getInt("HOUR"),reminder.getInt("MINUTE"));
                    // AlarmManager fires at once when the trigger time is already past, so
                    // re-enabling an overdue reminder triggers it immediately.
                    alarmManager.set(AlarmManager.RTC_WAKEUP  , newCalendar.getTimeInMillis() , pendingIt );
                    reminder.remove("ALARMACTIVE");
                    reminder.put("ALARMACTIVE",true);
                    deleteReminder(titleViews.get(id).getText().toString()+".json");
                    saveReminder(titleViews.get(id).getText().toString()+".json" , reminder.toString());

                }
            } catch (Exception e)
            {
                Crashlytics.logException(e);
            }
        }
        else if(view.getTag().equals("Button"))
        {
            // Anchors the popup to this row's menu button.
            PopupMenu popup = new PopupMenu(TodayReminders.this, menuButtons.get(view.getId()));
            //Inflating the Popup using xml file
            popup.getMenuInflater()
                    .inflate(R.menu.popup_menu, popup.getMenu());
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Items are matched by their displayed title, so the menu resource's text must
                    // read exactly Delete and Edit.
                    if(menuItem.getTitle().equals("Delete"))
                    {
                        // If the file cannot be read or parsed, pirc stays 0 and the cancel
                        // targets request code 0; the file is still deleted and the table
                        // reloaded.
                        JSONObject reminder=new JSONObject();
                        try
                        {
                            reminder = new JSONObject(readReminder(titleViews.get(id).getText().toString()+".json"));
                        } catch (JSONException e)
                        {
                            Crashlytics.logException(e);
                        }
                        int pirc=0;
                        try
                        {
                            pirc = reminder.getInt("PIRC");
                        } catch (JSONException e)
                        {
                            Crashlytics.logException(e);
                        }
                        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                        alarmManager.cancel(PendingIntent.getBroadcast(appContext,
                                pirc,alarmIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                        deleteReminder(titleViews.get(id).getText().toString()+".json");
                        reloadReminders();
                    }
                    if(menuItem.getTitle().equals("Edit"))
                    {
                        Intent editReminder = new Intent(TodayReminders.this,EditReminder.class);
                        // onActivityResult reads an ID extra from the result and uses it as this
                        // index to find the old title.
                        editReminder.putExtra("ID",id);
                        startActivityForResult(editReminder,2);
                    }
                    return true;
                }
            });

            popup.show();
        }
        else
        {
            // Any other tag, which is the row's TableLayout, opens the editor for that row.
            Intent editReminder = new Intent(this,EditReminder.class);
            editReminder.putExtra("ID",id);
            startActivityForResult(editReminder,2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started first so the logException calls in every handler have a kit to
        // report to.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_overdue_reminders);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        reminderTable = (TableLayout) findViewById(R.id.layoutt);
        appContext = this.getApplicationContext();
        // The alarm manager, screen width, table and app context used by reloadReminders and the
        // click handlers are all set before this first reload.
        reloadReminders();
    }

}
