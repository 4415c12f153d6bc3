/*
 * Replaces the stored PIN once the current one has been matched. The OK button and the keyboard
 * action on the confirm field both call onPinEntered. It compares the current field with the
 * stored PIN, then runs PinEntryACT.checkNewPin on the new pair, stores the new PIN with
 * updatePin, shows a toast and closes. Each failed check refocuses its field and leaves the screen
 * open.
 */
package com.dalreno.common.pin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalreno.R;

import app.AppHelper;
import app.base.BaseACT;

import app.db.DalrenoDbHelper;

import app.ui.editor.EditorActionHandler;

/**
 * Changes the PIN (Settings > pin_update): the current PIN first, then the new one typed twice.
 */
public class PinUpdateACT extends BaseACT implements View.OnClickListener {

    public EditText pinCurrent;
    public EditText pinInput;
    public EditText pinConfirm;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pin_update);

            pinCurrent = findViewById(R.id.pin_current);
            pinInput = findViewById(R.id.pin_input);
            pinConfirm = findViewById(R.id.pin_confirm);
            // GO or NEXT on the last field acts like the OK button
            pinConfirm.setOnEditorActionListener(new EditorActionHandler(this, 2));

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
            // The helper is built before any check because the very first check reads the stored
            // PIN.
            dbHelper = new DalrenoDbHelper(this);

            // The current PIN is checked before the new pair, so a wrong current PIN is reported
            // even when the new fields are also invalid. An empty current field gets the wrong-PIN
            // message here, since this screen has no separate empty message.
            if (!pinCurrent.getText().toString().equals(dbHelper.getPin().pinNo)) {
                pinCurrent.requestFocus();
                AppHelper.showToast(this, getString(R.string.scr_pin_wrong));
            } else if (PinEntryACT.checkNewPin(this, pinInput, pinConfirm)) {
                // updatePin encrypts the PIN
                dbHelper.updatePin(pinInput.getText().toString());
                // The toast and finish come only after updatePin returns; if it throws, the catch
                // below skips both and the screen stays open.
                AppHelper.showToast(this, getString(R.string.scr_pin_updated));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
