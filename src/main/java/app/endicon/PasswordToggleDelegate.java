package app.endicon;

import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import app.ui.input.ViewClickAction;

/*
* Password toggle icon at the end of an EditText (an EditText, since ViewClickAction keeps its
* cursor): a click shows or masks the password, and the icon tells which one is on.
*/
public final class PasswordToggleDelegate extends IconClickDelegate {

    // ViewClickAction's action for the toggle (any value past 15)
    public static final int ACTION_TOGGLE = 16;

    public EditText textView;

    public PasswordToggleDelegate(EditText textView) {
        this.textView = textView;
        updatePasswordIcon();
    }

    @Override
    public void onIconClicked() {
        new ViewClickAction(ACTION_TOGGLE, this).onClick(textView);
    }

    /**
     * Masked shows the lock icon, unmasked the eye icon, keeping the field's other drawables.
     */
    public void updatePasswordIcon() {
        if (textView == null) {
            return;
        }
        boolean masked = textView.getTransformationMethod() instanceof PasswordTransformationMethod;
        Drawable[] drawables = textView.getCompoundDrawablesRelative();
        Drawable icon = textView.getContext().getDrawable(
                masked ? android.R.drawable.ic_secure : android.R.drawable.ic_menu_view);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], icon, drawables[3]);
    }
}
