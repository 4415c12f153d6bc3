/*
 * Forwards each of the three authentication outcomes to the BiometricActivity given at
 * construction. The callback keeps no state beyond that reference.
 */
package com.dalreno.common.intro;

import android.hardware.fingerprint.FingerprintManager;

/**
 * BiometricActivity's fingerprint callback: hands each result of FingerprintManager.authenticate
 * to the activity.
 */
public final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    /** The BiometricActivity (BiometricDialogListener reads it too). */
    public final BiometricActivity activity;

    public FingerprintCallback(BiometricActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        activity.onFingerprintSucceeded();
    }

    @Override
    public final void onAuthenticationFailed() {
        // This is a rejected fingerprint, not an end of authentication, so it can arrive more than
        // once.
        activity.onFingerprintFailed();
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        // Only the system's message is passed on; the error code is dropped.
        activity.onFingerprintError(errString);
    }
}
