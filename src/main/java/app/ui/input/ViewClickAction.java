/*
 * One click listener class serves many views. The action code picks both what a click does and the
 * type the stored target is cast to. Codes 0 to 12 hide the soft keyboard for the clicked view's
 * window, using the target as a Context. Code 14 empties an edit text and refreshes its clear
 * icon, code 15 forwards to the icon delegate, and codes above 15 and negative codes toggle
 * password masking.
 */
package app.ui.input;

import app.endicon.ClearTextDelegate;
import app.endicon.IconClickDelegate;
import app.endicon.PasswordToggleDelegate;

import android.content.Context;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.datepicker.MaterialCalendar;

/*
* Click listener shared by several views; the action selects what a click does.
*/
public final class ViewClickAction implements View.OnClickListener {

    public final Object target;
    public final int action;

    /**
     * The action fixes the target's type: 0–12 Context, 13 MaterialCalendar, 14 ClearTextDelegate, 15
     * IconClickDelegate, anything else PasswordToggleDelegate. A mismatch throws
     * ClassCastException on click.
     */
    public ViewClickAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Context context;

        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Hides the soft keyboard.
                context = (Context) target;
                ((InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE)))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);

                break;
            case 13:
                ((MaterialCalendar) target).toggleVisibleSelector();
                throw null;
            case 14: {
                // If the target is not a ClearTextDelegate, the cast throws ClassCastException on
                // click.
                ClearTextDelegate clearText = (ClearTextDelegate) target;
                EditText editText = clearText.editText;
                // A delegate with no bound EditText does nothing. A null Editable skips the clear,
                // but the icon is still refreshed.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearText.updateClearIcon();
                }
                break;
            }
            case 15:
                ((IconClickDelegate) target).onIconClicked();
                break;
            default: {
                // Toggles between showing and masking the password, keeping the cursor position.
                PasswordToggleDelegate toggle = (PasswordToggleDelegate) target;
                TextView textView = toggle.textView;
                if (textView != null) {
                    // Changing the transformation method can move the cursor, so the selection end
                    // is read first. For example, a cursor at 5 in an 8-character password stays
                    // at 5. A value of -1 means there is no selection and nothing is restored.
                    int selectionEnd = textView.getSelectionEnd();
                    // A masked field carries a PasswordTransformationMethod. Setting null reveals
                    // the plain text, and the shared instance masks it again.
                    if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        toggle.textView.setTransformationMethod(null);
                    } else {
                        toggle.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        toggle.textView.setSelection(selectionEnd);
                    }
                    toggle.updatePasswordIcon();
                }
            }
        }
    }
}
