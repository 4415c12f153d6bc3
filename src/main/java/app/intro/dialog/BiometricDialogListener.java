/*
 * Handles a button press on a dialog shown for a FingerprintCallback host, with the action code
 * fixed at construction. Action 0 sets the login-screen flag in the settings table to 'N' and then
 * finishes the host's activity. Any other action only shows the fingerprint message as a toast.
 */
package app.intro.dialog;

import android.content.DialogInterface;

import app.AppHelper;
import app.db.DalrenoDbHelper;

import com.dalreno.R;
import com.dalreno.common.intro.FingerprintCallback;

/*
* Custom implementation of OnClickListener for dialog.
*/
public final class BiometricDialogListener implements DialogInterface.OnClickListener {

    public final FingerprintCallback host;
    public final int action;

    public BiometricDialogListener(FingerprintCallback host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Turns the login screen setting off, then closes the screen.
                DalrenoDbHelper dbHelper = new DalrenoDbHelper(host.activity.context);
                // Each click opens its own writable database, and the finally block closes it
                // again.
                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    dbHelper.db.execSQL("UPDATE                         DALRENO_SETINFO    SET                        LOGIN_SCR_YN = 'N'");
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    // If the update throws, the transaction is never marked successful, so
                    // endTransaction rolls it back. The activity still finishes afterwards.
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    dbHelper.db.close();
                }

                host.activity.finish();
                break;
            default:
                AppHelper.showToast(host.activity.context,
                        host.activity.getString(R.string.fingerprint_msg));
        }
    }
}
