/*
 * Starts MainActivity under Robolectric and prints the main screen as plain text, asserting
 * nothing. Each child of R.id.layout is a table. Row 0 of a table is its headline TextView,
 * printed between "==" marks, and each later row is flattened into one line of its texts.
 */
package com.bralavia.remindit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric, as the host, launches MainActivity, and this prints what the main
 * screen shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout layout = activity.findViewById(R.id.layout);
        System.out.println("RemindIt main screen");
        // reminderCount of zero adds a placeholder line before the tables are printed.
        if (activity.reminderCount == 0) {
            System.out.println("(no reminders)");
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            TableLayout table = (TableLayout) layout.getChildAt(i);
            for (int row = 0; row < table.getChildCount(); row++) {
                View child = table.getChildAt(row);
                System.out.println(row == 0 ? "== " + ((TextView) child).getText() + " ==" : "  " + texts(child).trim());
            }
        }
    }

    private static String texts(View view) {
        // Joins the trimmed text of every TextView in the subtree, depth-first, each followed by
        // one space. For example, a row whose views hold "Pills" and "09:30" becomes "Pills 09:30
        // ", which the caller trims. Check boxes count as TextViews, so an empty label adds just a
        // space.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
