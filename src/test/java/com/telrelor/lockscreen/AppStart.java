/*
 * Launches MainActivity with a launcher intent, then keeps building each explicitly addressed
 * activity the current one starts until none is left, and prints the last one's class name and a
 * depth-first dump of its visible text views.
 */
package com.telrelor.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the app's host here, creates LockScreenApplication and launches
 * MainActivity as the launcher does, follows the screens it opens, and prints the one now showing
 * with the text of its visible views. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next;
        // Only intents with a component are followed; an implicit one, such as a view request,
        // ends the walk, and the screen that sent it is printed.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // An empty EditText prints its hint in brackets; other text views print their text
            // even when it is empty.
            String text = t.getText().length() > 0 || !(t instanceof EditText) ? t.getText().toString() : "(" + t.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
