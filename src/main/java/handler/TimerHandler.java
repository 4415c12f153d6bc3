package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import com.dalreno.common.setting.VerifyACT;

import java.util.Date;

/**
 * Main thread handler of VerifyACT. Message 0x65 is one tick of the 60 s countdown (every 250 ms,
 * one pending tick at a time); at the end of the 60 s the countdown starts again.
 */
public final class TimerHandler extends Handler {

    public static final int MSG_TICK = 0x65;
    public static final long TICK_MS = 250;
    public static final long CYCLE_MS = 60 * 1000L;

    public final VerifyACT activity;

    public TimerHandler(VerifyACT activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            if (msg.what == MSG_TICK) {
                tick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the progress bar (share of the 60 s left, 0..100) and the seconds left, measured from
     * startTime, then posts the next tick.
     */
    public final void tick() {
        // only one tick chain: drop any tick still pending
        removeMessages(MSG_TICK);
        long now = new Date().getTime();
        long elapsed = now - activity.startTime;
        if (elapsed >= CYCLE_MS) {
            // the next 60 s start where the last cycle ended
            activity.startTime = now - (elapsed % CYCLE_MS);
            elapsed = now - activity.startTime;
        }
        showLeft(activity.progressBar, activity.timerView, CYCLE_MS - Math.max(elapsed, 0), CYCLE_MS);
        sendEmptyMessageDelayed(MSG_TICK, TICK_MS);
    }

    /**
     * One countdown tick of a code screen on ticks (message what): false once the cycle from
     * startTime is over, for the screen to make its next code; else the display moves and the next
     * tick is posted. Only one tick chain runs: a pending tick is dropped first.
     */
    public static boolean countdown(Handler ticks, int what, String cycleTime, long startTime,
                                    BootstrapProgressBar bar, TextView text) {
        ticks.removeMessages(what);
        long cycleMs = Long.parseLong(cycleTime.trim()) * 1000L;
        long elapsed = new Date().getTime() - startTime;
        if (cycleMs <= 0) {
            return true;
        }
        if (elapsed >= cycleMs) {
            return false;
        }
        showLeft(bar, text, cycleMs - Math.max(elapsed, 0), cycleMs);
        ticks.sendEmptyMessageDelayed(what, TICK_MS);
        return true;
    }

    /**
     * The countdown display of the code screens: the bar shows the share of the cycle left
     * (0..100), the text the whole seconds left.
     */
    public static void showLeft(BootstrapProgressBar bar, TextView text, long leftMs, long cycleMs) {
        int progress = (int) (leftMs * 100 / cycleMs);
        if (bar != null) {
            bar.setProgress(Math.max(0, Math.min(100, progress)));
        }
        if (text != null) {
            text.setText(String.valueOf((leftMs + 999) / 1000));
        }
    }
}
