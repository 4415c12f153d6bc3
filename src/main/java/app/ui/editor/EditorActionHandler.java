/*
 * Handles the keyboard's editor action in a text field by calling into the owning screen, which
 * the action code names. Codes 0 to 2 cast the owner to PinEntryACT, PinLoginACT or PinUpdateACT
 * and submit the PIN on Go or Next. Code 3 refreshes OTPLoginInfoListACT, and any other code
 * searches PAMSvrInfoListACT, each on Go, Search, Next or Done.
 */
package app.ui.editor;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.base.BaseACT;

import com.dalreno.common.pin.PinEntryACT;
import com.dalreno.common.pin.PinLoginACT;
import com.dalreno.common.pin.PinUpdateACT;
import com.dalreno.key.list.OTPLoginInfoListACT;
import com.dalreno.pam.list.PAMSvrInfoListACT;

/*
* Custom implementation of OnEditorActionListener, gets triggered on editor action.
*/
public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final BaseACT owner;
    public final int action;

    public EditorActionHandler(BaseACT owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (action) {
            case 0:
                // The cast runs before the action check, so a wrong owner type throws
                // ClassCastException on any editor action, including ones that are ignored.
                PinEntryACT pinEntryACT = (PinEntryACT) owner;
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    pinEntryACT.onPinEntered();
                }

                break;
            case 1:
                PinLoginACT pinLoginACT = (PinLoginACT) owner;
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    pinLoginACT.onPinEntered();
                }

                break;
            case 2:
                PinUpdateACT pinUpdateACT = (PinUpdateACT) owner;
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    pinUpdateACT.onPinEntered();
                }

                break;
            case 3:
                OTPLoginInfoListACT otpListACT = (OTPLoginInfoListACT) owner;
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    otpListACT.refreshList();
                }

                break;
            default:
                PAMSvrInfoListACT pamListACT = (PAMSvrInfoListACT) owner;
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    pamListACT.search();
                }
        }

        // Returning true marks every action as consumed, even ignored ones such as Done on the PIN
        // screens. This stops the framework's default handling, such as moving focus on Next or
        // closing the keyboard on Done.
        return true;
    }
}
