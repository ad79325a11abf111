/*
 * Handles two kinds of broadcasts: one with no action fires a single reminder, either as a
 * notification with optional vibration or by starting the AlertDialog activity; one with an action
 * reschedules all upcoming active reminders with AlarmManager and posts an ongoing notice when Do
 * Not Disturb is on. onReceive stores the context in a field first, because readFile and
 * deleteFile resolve their directories through it. Rescheduled alarms carry only ALARMTYPE, TITLE
 * and COLOR, so when they fire they have no vibration pattern or sound choice, and AUTODEL is
 * false.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by both branches of readFile; each call overwrites it with the stream it opens.
     */
    FileInputStream fileStream;
    /**
     * Loaded from settings on the firing path and forwarded to the alert activity for alarms.
     */
    boolean doNotDisturb;
    /**
     * Set at the start of onReceive; readFile and deleteFile dereference it, so they must not run
     * before onReceive.
     */
    Context context;


    /**
     * Reads from the reminders or settings directory, decoding the bytes as UTF-8, the charset
     * the app writes its files in. On any exception the text read so far, possibly empty, is
     * returned. Callers parse it as JSON, so a read failure shows up as a JSONException.
     */
    public String readFile(String fileTitle, boolean settings) {
        String text = "";
        int content;
        // The two branches differ only in the directory name.
        if (!settings) {
            try {
                File file = new File(context.getFilesDir() + "/reminders", fileTitle);
                fileStream = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fileStream, "UTF-8");
                while ((content = reader.read()) != -1) {
                    text = text + Character.toString((char) content);
                }
                fileStream.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            try {
                File file = new File(context.getFilesDir() + "/settings", fileTitle);
                fileStream = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fileStream, "UTF-8");
                while ((content = reader.read()) != -1) {
                    text = text + Character.toString((char) content);
                }
                fileStream.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return text;
    }

    /**
     * Deletes the file from reminders or from settings; the result of delete is not checked, so a
     * missing file passes without notice.
     */
    public void deleteFile(String fileName, boolean settings) {
        File file;
        if(!settings) {
            file = new File(context.getFilesDir() + "/reminders", fileName);
            file.delete();
        }
        else
        {
            file = new File(context.getFilesDir() + "/settings", fileName);
            file.delete();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        Fabric.with(context, new Crashlytics());
        // Each array alternates off and on durations in milliseconds, starting with a delay, and
        // the -1 passed below plays it once; pattern1 waits 2 s, vibrates 2 s, waits 2 s, vibrates
        // 2 s.
        long[] pattern1 = {2000, 2000, 2000, 2000};
        long[] pattern2 = {4000, 2000, 2000, 4000};
        long[] pattern3 = {5000, 7000, 7000, 5000};
        // Defaults to false, so reminders rescheduled by the action branch are not deleted after
        // firing.
        boolean autodel = intent.getBooleanExtra("AUTODEL", false);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A null action marks a single reminder firing; every intent with an action goes to the
        // rescheduling branch.
        if (intent.getAction() == null) {
            String title = intent.getStringExtra("TITLE");
            String vibrationType = intent.getStringExtra("VIBRATION");
            String alarmSound = intent.getStringExtra("ALARMSOUND");
            // If the settings cannot be parsed, doNotDisturb keeps its current value (false on
            // a new instance), so the sound is still played.
            try {
                JSONObject settings = new JSONObject(readFile("settings.json", true));
                doNotDisturb = settings.getBoolean("DONOTDISTURB");
            } catch(JSONException e) {
                Crashlytics.logException(e);
            }
            // Only the exact string NOT selects the notification path; ALARM or any other value
            // starts the alert activity.
            if (intent.getStringExtra("ALARMTYPE").equals("NOT")) {
                //Build intent for notification content
                Intent viewIntent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent that opens MainActivity.
                PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.mipmap.ic_launcher_round)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentIntent(viewPendingIntent);
                // Vibration does not depend on doNotDisturb, so a matching pattern vibrates even
                // when sound is off; an unknown or missing pattern name gives no vibration.
                if (vibrator.hasVibrator()) {
                    if (("Pattern 1".equals(vibrationType))) {
                        vibrator.vibrate(pattern1, -1);
                    }
                    if (("Pattern 2".equals(vibrationType))) {
                        vibrator.vibrate(pattern2, -1);
                    }
                    if (("Pattern 3".equals(vibrationType))) {
                        vibrator.vibrate(pattern3, -1);
                    }

                }
                if (!doNotDisturb) {
                    mBuilder.setSound(notificationSound);
                }
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
                        .NOTIFICATION_SERVICE);
                // The current time cut to its low 32 bits is the notification id, so reminders
                // fired in different milliseconds get separate notifications instead of replacing
                // each other.
                mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                // The file name is rebuilt from the title the same way add checked it.
                if (autodel) {
                    deleteFile(title + ".json", false);
                }
            } else {
                Intent alarmActivity = new Intent(context, AlertDialog.class);
                alarmActivity.putExtra("TITLE", intent.getStringExtra("TITLE"));
                alarmActivity.putExtra("COLOR", intent.getIntExtra("COLOR", 0));
                alarmActivity.putExtra("ALARMSOUND", alarmSound);
                alarmActivity.putExtra("DONOTDISTURB", doNotDisturb);
                // NEW_TASK is needed because a receiver's context is not an activity.
                alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmActivity);
                if (autodel) {
                    deleteFile(title + ".json", false);
                }
            }
        } else {
            try {
                File[] files = new File(context.getFilesDir() + "/reminders").listFiles();
                // Unlike the firing path, a settings parse failure here skips the whole
                // rescheduling through the catch below.
                JSONObject settings = new JSONObject(readFile("settings.json", true));
                if(settings.getBoolean("DONOTDISTURB")) {
                    //Build intent for notification content
                    Intent viewIntent = new Intent(context, MainActivity.class);
                    PendingIntent viewPendingIntent =
                            PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher_round)
                                    .setOngoing(true)
                                    .setContentTitle("Do Not Disturb is Turned On!")
                                    .setContentText("You Won't Hear Notification Or Alarm Sounds")
                                    .setContentIntent(viewPendingIntent);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Fixed id 99999 makes repeated broadcasts replace one ongoing notice instead
                    // of stacking, and setOngoing keeps the user from swiping it away.
                    mNotificationManager.notify(99999, mBuilder.build());
                }
                // reschedule every stored reminder that is still upcoming and active
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // One malformed reminder throws JSONException and ends the loop, so the
                        // files after it are not rescheduled.
                        JSONObject reminder = new JSONObject(readFile(files[i].getName(), false));
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(reminder.getInt("YEAR"), reminder.getInt("MONTH"), reminder.getInt("DAY"), reminder.getInt("HOUR"), reminder.getInt("MINUTE"));
                        Calendar now = Calendar.getInstance();
                        // Reminders already past, or with ALARMACTIVE false, are skipped.
                        if (calendar.getTimeInMillis() > now.getTimeInMillis() && reminder.getBoolean("ALARMACTIVE")) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                            // TYPE 1 maps to ALARM and 2 to NOT; any other value leaves ALARMTYPE
                            // unset.
                            if (reminder.getInt("TYPE") == 2) {
                                alarmIntent.putExtra("ALARMTYPE", "NOT");
                            }
                            if (reminder.getInt("TYPE") == 1) {
                                alarmIntent.putExtra("ALARMTYPE", "ALARM");
                            }
                            alarmIntent.putExtra("TITLE", reminder.getString("TITLE"));
                            alarmIntent.putExtra("COLOR", reminder.getInt("COLOR"));
                            // PIRC is the request code, so each reminder keeps its own
                            // PendingIntent, and scheduling again with the same code replaces the
                            // earlier alarm instead of adding a second.
                            PendingIntent pending = PendingIntent.getBroadcast(context, reminder.getInt("PIRC"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            calendar = Calendar.getInstance();

                            calendar.set(reminder.getInt("YEAR"), reminder.getInt("MONTH"), reminder.getInt("DAY"), reminder.getInt("HOUR"), reminder.getInt("MINUTE"));
                            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm
                            // fires.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                        }
                    }
                }

            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }
}
