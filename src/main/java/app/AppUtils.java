package app;

import android.app.Activity;

/*
* Activity helpers.
*/
public final class AppUtils {

    /**
     * Finishes the activity and every activity below it in the same task.
     */
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
