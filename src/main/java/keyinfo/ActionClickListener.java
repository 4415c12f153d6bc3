package keyinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalreno.R;
import com.dalreno.key.info.OTPCreateACT;

import app.AppHelper;
import app.ui.input.ViewClickAction;

/**
 * Click listener of OTPCreateACT. Action 0 hides the soft keyboard; 1 (copy button) and 2 (the
 * code itself) copy the shown code, digits only, to the clipboard.
 */
public final class ActionClickListener implements View.OnClickListener {

    public final OTPCreateACT activity;
    public final int action;

    public ActionClickListener(OTPCreateACT activity, int action) {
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
                    copyCode(activity, activity.codeView);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the code shown in codeView to the clipboard and says so: "123 456" is shown,
     * "123456" is copied.
     */
    public static void copyCode(Activity activity, TextView codeView) {
        String code = codeView.getText().toString().replace(" ", "");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("otp", code));
        AppHelper.showToast(activity, activity.getString(R.string.ble_msg_code_copied));
    }
}
