package app;

import android.app.Activity;

/*
* Permission requests.
*/
public final class AppConstants {

    /**
     * Asks the user for the permissions; the answer reaches the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
