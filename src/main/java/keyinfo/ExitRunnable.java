package keyinfo;

import com.dalreno.key.info.OTPCreateACT;

/**
 * Back on OTPCreateACT: ends the BLE sync (the devices get their <OUT> lines and the connections
 * are closed), then closes the screen.
 */
public final class ExitRunnable implements Runnable {

    public final OTPCreateACT activity;

    public ExitRunnable(OTPCreateACT activity) {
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
