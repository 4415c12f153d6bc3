package app.pam.ui;

import android.view.View;

import com.dalreno.pam.info.PAMCreateACT;

import app.ui.input.ViewClickAction;

import keyinfo.ActionClickListener;

/**
 * Click listener of PAMCreateACT. Action 0 hides the soft keyboard; 1 (the hint) and 2 (the code
 * itself) copy the shown code, digits only, to the clipboard.
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final PAMCreateACT activity;
    public final int action;

    public ButtonClickListener(PAMCreateACT activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (action) {
                case 0:
                    new ViewClickAction(action, activity).onClick(view);
                    break;
                case 1:
                case 2:
                    ActionClickListener.copyCode(activity, activity.tvCode);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
