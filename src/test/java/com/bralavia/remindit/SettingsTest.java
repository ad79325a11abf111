/*
 * Robolectric tests of how settings are reached and used. MainActivity's drawer and toolbar menus
 * both start SettingsActivity. The alarm-sound preference launches a picker and stores the chosen
 * URI under ALARMSOUND in settings/settings.json. Values in the default SharedPreferences travel
 * from MainActivity into AddReminder and on into the stored alarm.
 */
package com.bralavia.remindit;

import static com.bralavia.remindit.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void drawerAndOptionsOpenSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        // getNextStartedActivity removes the intent it returns, so the check after the toolbar
        // action sees only the toolbar's own start, not the drawer's again.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundPickerStoresTheChosenSoundOrSaysNoneWasSelected() throws Exception {
        settings(false, "NOTSET");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The PreferenceFragment lives in the R.id.www container; the three lookups prove its
        // screen holds those keys.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.www);
        assertNotNull(fragment.findPreference("vibration"));
        assertNotNull(fragment.findPreference("deletewhenfinished"));
        assertNotNull(fragment.findPreference("defdel"));

        // Clicking the alarmsound preference starts an activity for result. Its intent carries the
        // real picker inside EXTRA_INTENT, so the test unwraps it to check the GET_CONTENT action
        // and the audio/mp3 type.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("alarmsound"));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/mp3", picker.getType());

        // receiveResult matches the started intent to its request code and delivers RESULT_OK with
        // a media URI. That URI string must then appear as ALARMSOUND in the stored settings.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        assertEquals("content://media/external/audio/media/7", read("settings", "settings.json").getString("ALARMSOUND"));

        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("alarmsound"));
        // A cancelled pick with null data must only toast; the check after it shows the earlier
        // ALARMSOUND value survives untouched.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No Sound Selected!", ShadowToast.getTextOfLatestToast());
        assertEquals("content://media/external/audio/media/7", read("settings", "settings.json").getString("ALARMSOUND"));
    }

    @Test
    public void mainScreenPutsThePreferencesIntoNewAlarms() throws Exception {
        // commit() writes synchronously, so MainActivity built on the next line already sees the
        // vibration pattern, auto-delete flag and default delivery.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("vibration", "Pattern 3").putBoolean("deletewhenfinished", true).putString("defdel", "Alarm").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Add Reminder");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The defdel preference reaches AddReminder as the DELIVERAS extra.
        assertEquals("Alarm", started.intent.getStringExtra("DELIVERAS"));

        AddReminder add = Robolectric.buildActivity(AddReminder.class, started.intent).setup().get();
        fill(add, "Pills", inHours(5));
        click(add, "Add");
        // Hands AddReminder's result code and intent back to MainActivity as if the form had
        // returned, reusing the started intent so Robolectric finds the matching request code.
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // The PIRC value stored in reminders/Pills.json locates the alarm intent, whose extras
        // must carry the vibration and auto-delete preferences set at the start.
        Intent alarm = alarm(read("reminders", "Pills.json").getInt("PIRC"));
        assertEquals("Pattern 3", alarm.getStringExtra("VIBRATION"));
        assertTrue(alarm.getBooleanExtra("AUTODEL", false));
    }
}
