package app.endicon;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.EditText;

import app.ui.input.ViewClickAction;

/*
* Clear icon at the end of an EditText: shown while the field has text; a click empties the field.
*/
public final class ClearTextDelegate extends IconClickDelegate {

    public EditText editText;

    public ClearTextDelegate(EditText editText) {
        this.editText = editText;
        updateClearIcon();
    }

    /**
     * Action 14 clears the field and updates the icon.
     */
    @Override
    public void onIconClicked() {
        new ViewClickAction(14, this).onClick(editText);
    }

    /**
     * Shows the clear icon only while there is text, keeping the field's other drawables.
     */
    public void updateClearIcon() {
        if (editText == null) {
            return;
        }
        Drawable[] drawables = editText.getCompoundDrawablesRelative();
        Drawable icon = null;
        if (!TextUtils.isEmpty(editText.getText())) {
            icon = editText.getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], icon, drawables[3]);
    }
}
