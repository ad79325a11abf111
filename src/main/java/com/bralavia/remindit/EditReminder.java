/*
 * Collects a reminder's title, date, time, colour and type through dialogs and returns them to
 * MainActivity with result code 2. onCreate reads the reminder ID and builds the date and time
 * listeners, which setDate and setTime hand to picker dialogs. Those listeners, color() and
 * setType() all write into shared fields. edit() checks that the title, date and time are filled
 * in, packs everything into the result intent, finishes, and shows an interstitial ad if one has
 * loaded.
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

import java.util.Calendar;

public class EditReminder extends AppCompatActivity  {
    /**
     * color stays 0 (transparent) unless the colour dialog is opened; red, green and blue only
     * hold the current dialog's channel values.
     */
    int minute,hour,day,month,year,red,green,blue,color;
    /**
     * These two flags gate edit(): both must be set by a picker before a result can be returned.
     */
    boolean hasTime=false;
    boolean hasDate=false;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    /**
     * Defaults to 2; only picking the "Alarm" option in setType() makes it 1.
     */
    int reminderType=2,reminderId;
    private InterstitialAd interstitialAd;




    /**
     * Each opening resets all channels to 0, so any earlier colour choice is lost. Each seek bar
     * sets its own channel and rebuilds color from all three, and the dialog background previews
     * it.
     */
    public void color(View view)
    {
        red=0;
        green=0;
        blue=0;
        color= Color.argb(255,0,0,0);
        final Dialog colorDialog=new Dialog(this);
        colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorDialog.setContentView(R.layout.color_dialog);
        colorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        final Button button=(Button)colorDialog.findViewById(R.id.button4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only closes the dialog; the chosen colour is already held in the
                // color field.
                colorDialog.dismiss();
            }
        });
        final SeekBar redSeekBar=(SeekBar)colorDialog.findViewById(R.id.seekBar);
        final SeekBar greenSeekBar=(SeekBar)colorDialog.findViewById(R.id.seekBar2);
        SeekBar blueSeekBar=(SeekBar)colorDialog.findViewById(R.id.seekBar3);
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                red=progress;
                // For example, red 255, green 128 and blue 0 give argb(255,255,128,0) =
                // 0xFFFF8000.
                color=Color.argb(255,red,green,blue);
                colorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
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
                green=progress;
                color=Color.argb(255,red,green,blue);
                colorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));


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
                blue=progress;
                color=Color.argb(255,red,green,blue);
                colorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        colorDialog.show();

    }



    public void edit(View view)
    {

        EditText title=(EditText)findViewById(R.id.title);
        // An empty title, or a date or time that was never picked, leads to the toast instead.
        if(!title.getText().toString().equals("") && hasTime && hasDate) {
            Intent intent=new Intent(this,MainActivity.class);
            intent.putExtra("TITLE",title.getText().toString());
            intent.putExtra("COLOR",color);
            // The ID read in onCreate goes back unchanged, so the caller can tell which reminder
            // was edited.
            intent.putExtra("ID",reminderId);
            intent.putExtra("YEAR",year);
            intent.putExtra("MONTH",month);
            intent.putExtra("DAY",day);
            intent.putExtra("HOUR",hour);
            intent.putExtra("MINUTE",minute);
            intent.putExtra("TYPE",reminderType);
            // The cast keeps only the low 32 bits of the millisecond clock, so this value can be
            // negative.
            intent.putExtra("PIRC",(int) System.currentTimeMillis());
            // setResult must come before finish() so that the result is delivered to the caller.
            setResult(2,intent);
            finish();
            // finish() only schedules the activity to close, so the ad can still be shown here.
            if(interstitialAd.isLoaded())
            {
                interstitialAd.show();
            }
        }
        else
        {
            Toast.makeText(this,"Please Fill All Blanks!",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // If the ID extra is missing, 0 is used.
        reminderId=intent.getIntExtra("ID",0);
        setContentView(R.layout.activity_edit_reminder);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        final TextView timeView=(TextView)findViewById(R.id.time);
        final TextView dateView=(TextView)findViewById(R.id.date);

            dateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int sYear, int sMonthOfYear,
                                      int sDayOfMonth) {
                    year = sYear;
                    // The picker counts months from zero, so sMonthOfYear 2 is stored as month 3
                    // and shown as "5/3/..." for day 5.
                    month = sMonthOfYear+1;
                    day= sDayOfMonth;

                    dateView.setText(day+"/"+month+"/"+year);
                    hasDate=true;
                }
            };

        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int sHour, int sMinute) {
                hour = sHour;
                minute = sMinute;

                // No zero padding is added, so 9:05 shows as "9:5".
                timeView.setText(hour + ":" + minute);
                hasTime=true;

            }
        };






    }
    public void setDate(View view)
    {
        Calendar calendar=Calendar.getInstance();
        // The date picker opens on today's date; Calendar.MONTH is zero-based, which matches what
        // the picker expects.
        int y=calendar.get(Calendar.YEAR),m=calendar.get(Calendar.MONTH),d=calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dateDialog=new DatePickerDialog(this, android.R.style.Theme_Holo_Dialog_MinWidth,dateSetListener,y,m,d);
        dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dateDialog.show();


    }


    public void setTime(View view)
    {
        Calendar calendar=Calendar.getInstance();
        int h= calendar.get(Calendar.HOUR_OF_DAY),m= calendar.get(Calendar.MINUTE);
        // The true argument selects a 24-hour picker, so hour is stored in the range 0 to 23.
        TimePickerDialog timePickerDialog =new TimePickerDialog(this, timeSetListener, h,m, true);
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        timePickerDialog.show();

    }
    public void setType(View view)
    {
        final Dialog typeDialog=new Dialog(this );
        typeDialog.setContentView(R.layout.type_layout);
        final Button button=(Button)typeDialog.findViewById(R.id.buttonType);
        final RadioGroup typeGroup=(RadioGroup)typeDialog.findViewById(R.id.radioGroup);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = typeGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                RadioButton radioButton = (RadioButton) typeDialog.findViewById(selectedId);
                // NO_ID means nothing is checked, so the dialog stays open.
                if(selectedId!=View.NO_ID) {
                    // The type is chosen by the button's visible label, so the label in the layout
                    // decides it; any other checked option gives 2.
                    if(radioButton.getText().equals("Alarm"))
                    {
                        reminderType=1;
                    }
                    else
                    {
                        reminderType=2;
                    }

                    typeDialog.dismiss();
                }

            }
        });
        typeDialog.show();
    }
}
