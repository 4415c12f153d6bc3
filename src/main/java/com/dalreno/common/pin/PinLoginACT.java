/*
 * Checks the typed PIN against the stored one and, on a match, opens the logged-in screen through
 * IntroActivity.startLoggedIn. The OK button and the keyboard action on the PIN field both end in
 * onPinEntered, which shows a toast and refocuses the field when the PIN is empty or wrong.
 */
package com.dalreno.common.pin;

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
 * PIN login: a PIN equal to the stored one goes on to the menu choice's screen.
 */
public class PinLoginACT extends BaseACT implements View.OnClickListener {

    public EditText pinInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pin_login);

            pinInput = findViewById(R.id.pin_input);
            // Kind 1 ties the keyboard's action to this screen; PinEntryACT passes 0 and
            // PinUpdateACT 2 for theirs.
            pinInput.setOnEditorActionListener(new EditorActionHandler(this, 1));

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
            String pin = pinInput.getText().toString();
            // The helper goes into the dbHelper field inherited from BaseACT, and a new one is
            // made on every attempt.
            dbHelper = new DalrenoDbHelper(this);

            // The empty case is tested first so that an empty field gets its own message and not
            // the wrong-PIN one.
            if (pin.length() == 0) {
                pinInput.requestFocus();
                AppHelper.showToast(this, getString(R.string.scr_pin_empty));
            } else if (!pin.equals(dbHelper.getPin().pinNo)) {
                // getPin() gives the stored PIN decrypted
                pinInput.requestFocus();
                AppHelper.showToast(this, getString(R.string.scr_pin_wrong));
            } else {
                IntroActivity.startLoggedIn(this);
            }
        } catch (Exception e) {
            // Any exception only prints its stack trace: no toast is shown and the screen stays
            // open.
            e.printStackTrace();
        }
    }
}
