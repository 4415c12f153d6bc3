/*
 * Runs the app's launcher activity under Robolectric from a plain main method, waits for the
 * screen that activity starts, and prints the visible text of that screen's views. main hands the
 * nested Launch test to JUnit and turns its result into the process exit code. Launch.start
 * resolves the launcher intent, builds the activity with start(Intent), polls the intro's shadow
 * for the next started activity, then builds that screen and walks its decor view with print.
 */
package com.dalreno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launcher activity, then the
 * screen the intro goes on to, whose views are printed. Run with `mvn -q test-compile exec:java`.
 */
public final class StartApp {

    public static void main(String[] args) {
        // JUnitCore runs Launch under its RobolectricTestRunner, so the Android environment exists
        // only inside the test method, not here in main.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed and 1 otherwise, so a calling script can
        // check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Launch {

        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity intro = start(launch);
            System.out.println("Launched " + intro.getClass().getName());

            // The intro goes on through its timer: wait for the screen it starts.
            Intent next = null;
            // Polls up to 100 times at 50 ms, about 5 seconds in all; the sleep lets real time
            // pass, and idling the main looper runs any posted callbacks that are now due.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                // Taking the next started intent removes it from the shadow's queue, so one found
                // here is not returned again.
                next = shadowOf(intro).getNextStartedActivity();
            }
            if (next == null) {
                throw new AssertionError("the intro started no screen");
            }
            Activity screen = start(next);
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView(), "  ");
        }

        static Activity start(Intent intent) throws ClassNotFoundException {
            // Relies on the intent naming an explicit component; the class is loaded by that name,
            // and asSubclass throws ClassCastException if it is not an Activity.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume to visible, so its views
            // exist when it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        static void print(View view, String indent) {
            // A view that is not VISIBLE is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Text wins over the hint, and the hint is shown in parentheses, so an empty field
                // with hint "Phone" prints "(Phone)"; a view with neither prints nothing.
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
                if (shown.length() > 0) {
                    System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Children keep the parent's indent, so the output is a flat list rather than
                    // a nested tree.
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
