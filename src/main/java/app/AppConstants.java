package app;

import android.app.Activity;

/*
* Permission requests and the restart intent's request code.
*/
public final class AppConstants {

    // Request code of the app's restart intent
    public static int pendingIntentId = 123456;

    /**
     * Asks the user for the permissions; the answer reaches the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
