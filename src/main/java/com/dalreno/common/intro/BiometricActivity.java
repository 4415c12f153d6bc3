package com.dalreno.common.intro;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.dalreno.R;

import app.AppHelper;
import app.base.BaseACT;

import app.intro.dialog.BiometricDialogListener;

/**
 * Fingerprint login through the platform FingerprintManager. A recognised fingerprint goes on like
 * a good PIN; without a sensor or an enrolled fingerprint a dialog offers to turn the login off.
 */
public class BiometricActivity extends BaseACT {

    /** Read by BiometricDialogListener through the callback's owner. */
    public Context context;

    public FingerprintCallback callback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_biometric);

            context = this;
            callback = new FingerprintCallback(this);

            FingerprintManager fpMgr = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (fpMgr != null && fpMgr.isHardwareDetected() && fpMgr.hasEnrolledFingerprints()) {
                // The callback reports on the main thread (no handler given).
                fpMgr.authenticate(null, new CancellationSignal(), 0, callback, null);
            } else {
                // Yes turns the login screen off and closes; No shows how to enrol a fingerprint.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.scr_fp_title));
                dialog.setMessage(getString(R.string.scr_fp_unavailable));
                dialog.setPositiveButton(getString(R.string.scr_yes), new BiometricDialogListener(callback, 0));
                dialog.setNegativeButton(getString(R.string.scr_no), new BiometricDialogListener(callback, 1));
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A recognised fingerprint: go on like a good PIN. */
    public final void onFingerprintSucceeded() {
        try {
            IntroActivity.startLoggedIn(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A fingerprint that is not recognised; the sensor keeps listening. */
    public final void onFingerprintFailed() {
        AppHelper.showToast(this, getString(R.string.scr_fp_failed));
    }

    /** The sensor stopped (locked out, cancelled, ...): show the system's reason. */
    public final void onFingerprintError(CharSequence message) {
        AppHelper.showToast(this, String.valueOf(message));
    }
}
