package androidx.biometric;

import android.hardware.fingerprint.FingerprintManager;

import com.dalreno.common.intro.BiometricActivity;

/**
 * BiometricActivity's fingerprint callback: hands each result of FingerprintManager.authenticate
 * to the activity.
 */
public final class u_2 extends FingerprintManager.AuthenticationCallback {

    /** The BiometricActivity (BiometricDialogListener reads it too). */
    public final Object o;

    public u_2(Object o) {
        this.o = o;
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        ((BiometricActivity) o).onFingerprintSucceeded();
    }

    @Override
    public final void onAuthenticationFailed() {
        ((BiometricActivity) o).onFingerprintFailed();
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        ((BiometricActivity) o).onFingerprintError(errString);
    }
}
