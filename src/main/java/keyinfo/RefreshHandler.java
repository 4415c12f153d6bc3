package keyinfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalreno.R;
import com.dalreno.key.info.OTPCreateACT;

import app.ble.BleGattManager;

import handler.TimerHandler;

/**
 * Main thread handler of OTPCreateACT. Message 0x65 is one countdown tick (every 250 ms, through
 * the activity's timerHandler, one pending tick at a time); message 1 shows the number of
 * connected BLE devices on the confirm button.
 */
public final class RefreshHandler extends Handler {

    public static final int MSG_TICK = 0x65;
    public static final int MSG_CONNECTED = 1;

    public final OTPCreateACT activity;

    public RefreshHandler(OTPCreateACT activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public RefreshHandler(OTPCreateACT activity, Looper looper) {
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
                    if (activity.confirmButton != null) {
                        activity.confirmButton.setText(activity.getString(R.string.ble_msg_connected_count, activity.getString(R.string.lbl_refresh), count));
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
     * startTime; when the cycle is over the next code is shown, which starts the next countdown.
     */
    public final void tick() {
        if (!TimerHandler.countdown(activity.timerHandler, MSG_TICK, activity.cycleTime, activity.startTime,
                activity.progressBar, activity.statusView)) {
            // showOtpCode sets a new startTime and posts the first tick of the next cycle
            activity.showOtpCode();
        }
    }
}
