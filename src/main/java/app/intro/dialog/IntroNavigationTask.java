/*
 * Starts one of eight screens, chosen by the target code, and then finishes the intro activity so
 * that pressing back does not return to it. When scheduled on a Timer, this runs on the timer's
 * background thread. Codes 0 to 6 each map to one screen, and any other value falls through to
 * OTPEntryACT.
 */
package app.intro.dialog;

import android.content.Intent;

import com.dalreno.common.intro.BiometricActivity;
import com.dalreno.common.intro.IntroActivity;
import com.dalreno.common.menu.MenuSelectACT;
import com.dalreno.common.pin.PinEntryACT;
import com.dalreno.common.pin.PinLoginACT;
import com.dalreno.key.info.OTPEntryACT;
import com.dalreno.key.list.OTPLoginInfoListACT;
import com.dalreno.pam.info.PAMEntryACT;
import com.dalreno.pam.list.PAMSvrInfoListACT;

import java.util.TimerTask;

/**
 * Timer task that opens the next screen and closes the intro screen.
 */
public final class IntroNavigationTask extends TimerTask {

    public final int target;
    public final IntroActivity activity;

    /**
     * A TimerTask can be scheduled only once, so each navigation needs a new instance with its own
     * target.
     */
    public IntroNavigationTask(IntroActivity activity, int target) {
        super();
        this.target = target;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (target) {
            case 0:
                activity.startActivity(new Intent().setClass(activity, BiometricActivity.class));
                break;
            case 1:
                activity.startActivity(new Intent().setClass(activity, PinLoginACT.class));
                break;
            case 2:
                activity.startActivity(new Intent().setClass(activity, PinEntryACT.class));
                break;
            case 3:
                activity.startActivity(new Intent().setClass(activity, MenuSelectACT.class));
                break;
            case 4:
                activity.startActivity(new Intent().setClass(activity, PAMSvrInfoListACT.class));
                break;
            case 5:
                activity.startActivity(new Intent().setClass(activity, PAMEntryACT.class));
                break;
            case 6:
                activity.startActivity(new Intent().setClass(activity, OTPLoginInfoListACT.class));
                break;
            // For example, target 9 or -1 reaches this branch and opens OTPEntryACT.
            default:
                activity.startActivity(new Intent().setClass(activity, OTPEntryACT.class));
        }

        // Runs after every branch, so the intro activity closes whichever screen was started.
        activity.finish();
    }
}
