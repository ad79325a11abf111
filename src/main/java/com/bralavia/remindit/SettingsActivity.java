/*
 * Shows the app's preferences from an XML resource inside a PreferenceFragment. Tapping the
 * "alarmsound" preference opens an audio chooser, and the chosen URI is saved under ALARMSOUND in
 * filesDir/settings/settings.json, keeping the file's other keys. The static appContext is set in
 * the activity's onCreate before the fragment is added, and the fragment's file helpers depend on
 * it.
 */
package com.bralavia.remindit;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the fragment transaction. The fragment's file helpers build their
     * paths from it.
     */
    static Context appContext;
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_settings);
        appContext = getApplicationContext();
        // Puts a new SettingsFragment into the activity's container view, replacing any fragment
        // already there.
        getFragmentManager().beginTransaction().replace(R.id.www, new SettingsFragment()).commit();
        activity = this;
    }

    public static class SettingsFragment extends PreferenceFragment {
        FileInputStream fileInput;
        FileOutputStream fileOutput;

        /**
         * Decodes the file as UTF-8, the charset writeSettingsFile writes on Android, and returns
         * "" on any failure. new JSONObject("") then throws, and that ends in the "No Sound
         * Selected!" toast.
         */
        public String readSettingsFile(String filename){
            String content = "";
            try {
                File file = new File(appContext.getApplicationContext().getFilesDir()+"/settings",filename);
                fileInput = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(fileInput, "UTF-8");
                int readChar;
                do {
                    readChar = reader.read();
                    if (readChar != -1) {
                        content += Character.toString((char) readChar);
                    }
                }
                while (readChar != -1);

                fileInput.close();

            }
            catch (Exception exc){
                Crashlytics.logException(exc);
            }
            return content;
        }

        public void writeSettingsFile(String filename, String fileContent) throws IOException {
            // createNewFile throws an IOException if the settings directory does not exist. The
            // stream truncates any existing content.
            File file = new File(appContext.getFilesDir()+"/settings",filename);
            file.createNewFile();
            fileOutput = new FileOutputStream(file);
            fileOutput.write(fileContent.getBytes());
            fileOutput.close();
        }

        public void deleteSettingsFile(String filename){
            File file = new File(appContext.getFilesDir()+"/settings",filename);
            file.delete();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // 15 is the request code the chooser is started with below. The result code is not
            // checked, so when the picker returns no data, data.getData() throws and the catch
            // shows the toast.
            if(requestCode == 15)
            {
                try {
                    Uri soundUri = data.getData();
                    // settings.json must already hold valid JSON. Only ALARMSOUND is replaced and
                    // all other keys are kept.
                    JSONObject settings = new JSONObject(readSettingsFile("settings.json"));
                    settings.remove("ALARMSOUND");
                    // The whole URI is kept, as the picker returns it (usually content://), for
                    // the alarm screen to play.
                    settings.put("ALARMSOUND", soundUri.toString());
                    deleteSettingsFile("settings.json");
                    writeSettingsFile("settings.json", settings.toString());
                }catch (Exception e) {
                    Crashlytics.logException(e);
                    Toast.makeText(getActivity(), "No Sound Selected!", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The key comes from the preferences XML. The method returns true for every
            // preference, so each click counts as handled.
            if(preference.getKey().equals("alarmsound")){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/mp3");

                // The chooser's result comes back to this fragment's onActivityResult with request
                // code 15.
                startActivityForResult(Intent.createChooser(intent, "Select Sound"), 15);
            }
            return true;
        }
    }
}
