/*
 * Dialog button listener that carries an int option, but its click handler is empty, so the button
 * gives only the dialog's standard dismissal.
 */
package app.setting.ui;

import android.content.DialogInterface;

public final class ConstantRefListener implements DialogInterface.OnClickListener{
    public final int option;

    public ConstantRefListener(int option) {
        this.option =option;
    }

    // Closes the dialog without any further action.
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }


}
