/*
 * Collects a reminder's title, date, time, colour and delivery type and hands them back to
 * MainActivity as intent extras with result code 5. onCreate starts loading an interstitial ad,
 * reads the DELIVERAS default and builds the date and time listeners. setDate, setTime, setType
 * and color open dialogs that fill the shared fields. The date and time listeners are the only
 * code that sets dateSelected and timeSelected, so add refuses to finish until both pickers have
 * been confirmed.
 */
package com.bralavia.remindit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Calendar;

public class AddReminder extends AppCompatActivity {
    /**
     * Built in onCreate and passed to each DatePickerDialog that setDate opens; it is the only
     * writer of year, month and day.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private InterstitialAd interstitialAd;
    /**
     * Set only by the picker listeners and never cleared, so once a date and a time have been
     * picked, add accepts them.
     */
    boolean timeSelected = false;
    boolean dateSelected = false;
    int year;
    /**
     * Held 1-based: the date listener adds one to the picker's 0-based month, and add subtracts
     * one before Calendar.set, so picker month 5 is stored as 6.
     */
    int month;
    int day;
    int hour;
    int minute;
    /**
     * 1 means alarm and 2 notification, matching the labels setType writes; stays 2 unless the
     * DELIVERAS extra is exactly "Alarm" or the user picks Alarm.
     */
    int reminderType = 2;
    /**
     * Opaque ARGB colour chosen in the color dialog; stays 0 if that dialog is never opened, and
     * each opening resets it to black.
     */
    int color;
    TextView typeText;
    /**
     * Current channel values of the color dialog, reset to 0 on each opening and combined into
     * color on every seek bar change.
     */
    int blue;
    int red;
    int green;

    /**
     * Checks, in order, that the title is non-empty and both pickers were used, that no reminders
     * file with this title exists, and that the picked moment lies more than two seconds ahead;
     * the first failing check shows its toast and the activity stays open.
     */
    public void add(View view) {
        final EditText title = (EditText) findViewById(R.id.title);
        if (!title.getText().toString().equals("") && timeSelected && dateSelected) {
            // The title itself becomes the file name under reminders, so an existing file with
            // that name means a reminder with the same title is already stored.
            final File file = new File(getFilesDir() + "/reminders", title.getText().toString() + ".json");
            if (!file.exists()) {
                Calendar calDate = Calendar.getInstance();
                // Calendar.set leaves seconds and milliseconds at their current values; picking
                // 10:30 at 10:29:50 gives 10:30:50, sixty seconds ahead, which passes.
                calDate.set(year, month - 1, day, hour, minute);
                // Picking the current minute leaves the target at about the present moment, not
                // more than 2000 ms ahead, so the upcoming-time toast is shown.
                if (calDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() + 2000) {
                    Intent intent = new Intent(AddReminder.this, MainActivity.class);
                    // MONTH goes out 1-based, as held in the field, not as the 0-based value used
                    // for the check above.
                    intent.putExtra("TITLE", title.getText().toString());
                    intent.putExtra("COLOR", color);
                    intent.putExtra("YEAR", year);
                    intent.putExtra("MONTH", month);
                    intent.putExtra("DAY", day);
                    intent.putExtra("HOUR", hour);
                    intent.putExtra("MINUTE", minute);
                    intent.putExtra("TYPE", reminderType);
                    setResult(5, intent);
                    finish();
                    // If the interstitial has not finished loading, the reminder is returned
                    // without showing an ad.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                } else {
                    Toast.makeText(AddReminder.this, "Please Select an Upcoming Time!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddReminder.this, "Another Reminder with the Same Title Exists!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(AddReminder.this, "Please Fill All Blanks!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a dialog whose three seek bars set the red, green and blue channels; each change
     * recomputes color and repaints the dialog background as a live preview. The button only
     * dismisses, so the colour kept is whatever the last seek bar change left in color.
     */
    public void color(View view) {
        red = 0;
        green = 0;
        blue = 0;
        color = Color.argb(255, 0, 0, 0);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.color_dialog);
        // Starts the preview black, matching the channels just reset to zero.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        Button button = (Button) dialog.findViewById(R.id.button4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        SeekBar redSeekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        SeekBar greenSeekBar = (SeekBar) dialog.findViewById(R.id.seekBar2);
        SeekBar blueSeekBar = (SeekBar) dialog.findViewById(R.id.seekBar3);

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                red = progress;
                // Alpha is fixed at 255, so the result is always opaque; red 200 with green and
                // blue at 0 gives 0xFFC80000.
                color = Color.argb(255, red, green, blue);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                green = progress;
                color = Color.argb(255, red, green, blue);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blue = progress;
                color = Color.argb(255, red, green, blue);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_reminder);
        // The ad load starts here so it has the whole time the user spends on the form to complete
        // before add checks it.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        final TextView timeView = (TextView) findViewById(R.id.time);
        final TextView dateView = (TextView) findViewById(R.id.date);
        // Stored in a field because setType later rewrites this label.
        typeText = (TextView) findViewById(R.id.type);
        // The DELIVERAS default is shown on the label, and "Alarm" also makes the reminder an alarm.
        if(getIntent().getStringExtra("DELIVERAS") != null)
        {
            typeText.setText("Default: " + getIntent().getStringExtra("DELIVERAS"));
            if (getIntent().getStringExtra("DELIVERAS").equals("Alarm")) {
                reminderType = 1;
            }
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Stores the picked date and shows it as day/month/year with a 1-based month; picker month
        // 2 on day 5 shows as 5/3/ followed by the year.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth + 1;
                day = selectedDay;
                dateView.setText(day + "/" + month + "/" + year);
                dateSelected = true;
            }
        };
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                hour = selectedHour;
                minute = selectedMinute;
                // Minutes are not zero-padded, so 9:05 shows as 9:5.
                timeView.setText(hour + ":" + minute);
                timeSelected = true;
            }
        };
    }

    /**
     * The local year, month and day shadow the fields and only set the picker's starting date; no
     * minimum date is set, so past dates are caught only by add.
     */
    public void setDate(View view) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog dialog = new DatePickerDialog(this,
                android.R.style.Theme_Holo_Dialog_MinWidth,
                dateSetListener,
                year, month, day);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public void setTime(View view) {
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE);
        // The final true selects 24-hour mode, matching HOUR_OF_DAY values from 0 to 23.
        final TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, hour, minute, true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.show();
    }

    /**
     * Lets the user choose the delivery type; a checked button whose text is exactly "Alarm" gives
     * type 1, any other checked button gives 2.
     */
    public void setType(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.type_layout);
        Button sendButton = (Button) dialog.findViewById(R.id.buttonType);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = radioGroup.getCheckedRadioButtonId();
                RadioButton button = (RadioButton) dialog.findViewById(id);
                // NO_ID means no radio button is checked; the dialog then stays open and nothing
                // changes.
                if(id != View.NO_ID)
                {
                    if (button.getText().equals("Alarm")) {
                        reminderType = 1;
                        typeText.setText("Set to: Alarm");
                    } else {
                        reminderType = 2;
                        typeText.setText("Set to: Notification");
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
}
