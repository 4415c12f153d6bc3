/*
 * Runs a list screen's search again after each edit of its search field. afterTextChanged casts
 * the owner to the screen type that kind names and calls that screen's refresh method; the other
 * two callbacks do nothing.
 */
package handler;

import android.text.Editable;
import android.text.TextWatcher;

import app.base.BaseACT;

import com.dalreno.key.list.OTPLoginInfoListACT;
import com.dalreno.pam.list.PAMSvrInfoListACT;

/**
 * A list screen's search field watcher: each change searches again.
 */
public final class TextWatchHandler implements TextWatcher {

    public final BaseACT owner;
    public final int kind;

    /** The kind fixes the owner's type: 1 OTPLoginInfoListACT, anything else PAMSvrInfoListACT. */
    public TextWatchHandler(BaseACT owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (kind) {
            case 1:
                ((OTPLoginInfoListACT) owner).refreshList();
                break;
            // Every kind except 1 needs a PAMSvrInfoListACT owner, or the cast below fails.
            default:
                ((PAMSvrInfoListACT) owner).search();
        }
    }
}
