package com.dalreno.common.pin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalreno.R;
import com.dalreno.common.intro.IntroActivity;

import app.AppHelper;
import app.base.BaseACT;

import app.db.DalrenoDbHelper;

import app.ui.editor.EditorActionHandler;

/**
 * Stores the first PIN (typed twice) and goes on to the menu choice's screen.
 */
public class PinEntryACT extends BaseACT implements View.OnClickListener {

    public EditText pinInput;
    public EditText pinConfirm;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pin_entry);

            pinInput = findViewById(R.id.pin_input);
            pinConfirm = findViewById(R.id.pin_confirm);
            // GO or NEXT on the last field acts like the OK button
            pinConfirm.setOnEditorActionListener(new EditorActionHandler(this, 0));

            Button btnOk = findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        onPinEntered();
    }

    public final void onPinEntered() {
        try {
            if (checkNewPin(this, pinInput, pinConfirm)) {
                dbHelper = new DalrenoDbHelper(this);
                // insertPin encrypts the PIN
                dbHelper.insertPin(AppHelper.timestamp(), pinInput.getText().toString());
                IntroActivity.startLoggedIn(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks of a new PIN (PinUpdateACT uses them too): 4 to 8 digits, typed twice the same.
     * Shows the message of the first failed check and moves the focus to its field.
     */
    public static boolean checkNewPin(Activity activity, EditText pinField, EditText confirmField) {
        String pin = pinField.getText().toString();
        if (!pin.matches("[0-9]{4,8}")) {
            pinField.requestFocus();
            AppHelper.showToast(activity, activity.getString(R.string.scr_pin_length));
            return false;
        }
        if (!pin.equals(confirmField.getText().toString())) {
            confirmField.requestFocus();
            AppHelper.showToast(activity, activity.getString(R.string.scr_pin_mismatch));
            return false;
        }
        return true;
    }
}
