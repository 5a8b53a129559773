/*
 * Launches the app's launcher activity under Robolectric and prints that activity's class name
 * followed by the text of every TextView on its screen. main runs the single @Test method through
 * JUnitCore with a RobolectricTestRunner and exits 0 on success, 1 otherwise. start resolves the
 * launcher intent from the package manager, builds the named activity through setup(), and print
 * walks the decor view depth first.
 */
package org.evronix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric the way the home screen does and prints what its start screen
 * shows. Not a test: run it with {@code mvn test-compile exec:exec}.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        // Wrapping the class in a runner gives it Robolectric's Android environment without a test
        // suite.
        boolean ok = new JUnitCore().run(Request.runner(new RobolectricTestRunner(StartApp.class))).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println(type.getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons are TextViews too, so they print; an empty view prints its hint instead, so
            // the empty address field prints as [Adres].
            System.out.println("  [" + (text.length() > 0 ? text.getText() : text.getHint()) + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
