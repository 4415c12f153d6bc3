package app.pam.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalreno.R;
import com.dalreno.pam.info.PAMCreateACT;

import app.ble.BleGattManager;

import handler.TimerHandler;

/**
 * Main thread handler of PAMCreateACT. Message 101 is one countdown tick (every 250 ms, through
 * the activity's handler, one pending tick at a time); message 1 shows the number of connected
 * BLE devices on the progress button.
 */
public final class UiHandler extends Handler {

    public static final int MSG_TICK = 101;
    public static final int MSG_CONNECTED = 1;

    public final PAMCreateACT activity;

    public UiHandler(PAMCreateACT activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public UiHandler(PAMCreateACT activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_TICK:
                    tick();
                    break;
                case MSG_CONNECTED: {
                    int count = BleGattManager.getInstance(activity).countConnected();
                    if (activity.btnStart != null) {
                        activity.btnStart.setText(activity.getString(R.string.ble_msg_connected_count, activity.getString(R.string.lbl_refresh), count));
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the progress bar (share of the cycle left, 0..100) and the seconds left, measured from
     * baseTime; when the cycle is over the next code is made, which starts the next countdown.
     */
    public final void tick() {
        if (!TimerHandler.countdown(activity.handler, MSG_TICK, activity.cycleTime, activity.baseTime,
                activity.progressBar, activity.tvStatus)) {
            // startCountdown sets a new baseTime and posts the first tick of the next cycle
            activity.startCountdown();
        }
    }
}
