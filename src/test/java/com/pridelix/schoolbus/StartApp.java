/*
 * Prints the screen the app starts on, as an indented text tree. The server runs on the sample
 * data at port 7264 and is stopped in finally, so even a failure releases it. print() walks the
 * view hierarchy depth-first and skips hidden subtrees. It writes one line for each view that has
 * an id or shows text, with its text, hint, error, check state and enabled state.
 */
package com.pridelix.schoolbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start (README): the stand-in server on the sample data, then the app as Android starts it
 * (MyApplication, then the manifest's launcher activity), then what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer.start("stubs/standin/sample.json", 7264);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent the package manager resolves from the manifest is what builds the
            // LoginActivity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            // Idling runs the startup work posted to the main looper before the screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + app.getClass().getSimpleName() + " started; screen: " + screen.getLocalClassName());
            print(screen.getWindow().getDecorView(), "");
        } finally {
            StandInServer.stop();
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group drops
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // The framework's content container is treated as unnamed, so it adds no indent level.
        boolean named = view.getId() != View.NO_ID && view.getId() != android.R.id.content;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            // A hint is printed only when the field is empty.
            if (text.getText().length() == 0 && text.getHint() != null) {
                line.append(" hint \"").append(text.getHint()).append('"');
            }
            if (text.getError() != null) {
                line.append(" error \"").append(text.getError()).append('"');
            }
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        // Views with no id that show no text are not printed.
        if (named || view instanceof TextView) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only printed views with an id add indent. A named layout at "" prints its
                // children at two spaces, while an unnamed layout between them adds nothing.
                print(group.getChildAt(i), named ? indent + "  " : indent);
            }
        }
    }
}
