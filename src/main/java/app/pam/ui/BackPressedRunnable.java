package app.pam.ui;

import com.dalreno.pam.info.PAMCreateACT;

/**
 * Back on PAMCreateACT: ends the BLE sync (the devices get their <OUT> lines and the connections
 * are closed), then closes the screen.
 */
public final class BackPressedRunnable implements Runnable {

    public final PAMCreateACT activity;

    public BackPressedRunnable(PAMCreateACT activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            activity.startSync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.finish();
    }
}
