/*
 * Shows a reminder popup with the title and circle colour taken from the launching intent, and
 * plays a sound on the alarm stream unless the intent's do-not-disturb flag is set. onCreate
 * builds the player and the dialog and starts playback. Back press, the dismiss button and the
 * button leaving its window each close the dialog, stop the sound if it was started, and finish
 * the activity. onDestroy then releases the player.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class AlertDialog extends Activity {

    /**
     * Created in onCreate and only started when doNotDisturb is false, which is why every stop
     * call checks that same flag.
     */
    MediaPlayer alarmPlayer;
    /**
     * "NOTSET" marks that no custom sound was passed, so the system default alarm ringtone is used
     * instead.
     */
    String alarmSound="NOTSET";
    Dialog dialog;
    boolean doNotDisturb=false;


    @Override
    public void onBackPressed() {
        dialog.dismiss();
        if(!doNotDisturb) {
            alarmPlayer.stop();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Intent intent=getIntent();
        // Without the extra (alarms set by the list screens or the boot re-arm), "NOTSET" stays.
        if(intent.getStringExtra("ALARMSOUND")!=null) {
            alarmSound=intent.getStringExtra("ALARMSOUND");
        }
        alarmPlayer=new MediaPlayer();
        alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        doNotDisturb=intent.getBooleanExtra("DONOTDISTURB",false);
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Uri soundUri;
        if(alarmSound.equals("NOTSET")) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            // ALARMSOUND is the URI that the sound picker returned, for example
            // "content://media/external/audio/media/7".
            soundUri=Uri.parse(alarmSound);

        }
        // prepare() is synchronous; if it throws, the exception is logged and onCreate carries on
        // to build the dialog.
        try {
            alarmPlayer.setDataSource(getApplicationContext(), soundUri);
            alarmPlayer.prepare();

        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        // the alarm only sounds when do-not-disturb is off
        if(!doNotDisturb) {
            alarmPlayer.start();
        }
        dialog.setContentView(R.layout.alert_dialog);
        final Button dismissButton=(Button)dialog.findViewById(R.id.dissmiss);
        final TextView textView=(TextView)dialog.findViewById(R.id.textView);
        ImageView circle=(ImageView)dialog.findViewById(R.id.imageView2);
        circle.setBackgroundResource(R.drawable.circle);
        // When COLOR is missing this is 0, a fully transparent ARGB value.
        int circleColor=intent.getIntExtra("COLOR",0);
        // The cast requires the background set just above to inflate as a GradientDrawable, or it
        // throws ClassCastException.
        GradientDrawable circleDrawable=(GradientDrawable)circle.getBackground();
        circleDrawable.setColor(circleColor);
        textView.setText(intent.getStringExtra("TITLE"));
        dialog.show();

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!doNotDisturb) {
                    alarmPlayer.stop();
                }
                finish();
            }
        });
        // Detach fires whenever the dialog's window goes away by any route, so exits other than
        // the button also stop the sound and finish.
        dismissButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if(!doNotDisturb) {
                    alarmPlayer.stop();
                }
                dialog.dismiss();
                finish();
            }
        });



    }

    @Override
    protected void onDestroy() {
        // Dismissing first lets the button's detach listener stop the player before it is released.
        dialog.dismiss();
        alarmPlayer.release();
        super.onDestroy();
    }


}
