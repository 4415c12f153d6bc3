/*
 * Answers each broadcast it receives with a Yes/No dialog asking whether to delete the registered
 * information; what follows is left to the two button listeners.
 */
package com.dalreno.common.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.setting.ui.ConstantRefListener;
import app.setting.ui.DialogActionListener;

public class PKRemovedReceiverACT extends BroadcastReceiver {

    public final static int initialValue = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // The dialog is built on the context passed to onReceive, and a failure to show it is
            // only printed.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder .setTitle	("Confirm")
                    .setMessage	("Do you want to delete the information registered in the AuthPass app?")
                    .setPositiveButton	("Yes", 	new DialogActionListener(context, 1))
                    .setNegativeButton	("No", 		new ConstantRefListener(1));
            builder.create().show();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
