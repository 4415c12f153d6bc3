/*
 * Tests the launch routing and the login screens: the launcher IntroActivity, PIN entry, PIN
 * login, PIN change, fingerprint and the menu choice. Each test sets stored state through
 * AppFixture's settings, server, login and db helpers, starts a screen, then reads the next
 * activity it asked for. A successful login hands back to IntroActivity with EXTRA_LOGGED_IN;
 * afterLogin starts that intro and waits through waitNext for where it goes, so one test checks
 * both the login and the routing rule that follows it.
 */
package com.dalreno.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalreno.R;
import com.dalreno.common.intro.BiometricActivity;
import com.dalreno.common.intro.IntroActivity;
import com.dalreno.common.menu.MenuSelectACT;
import com.dalreno.common.pin.PinEntryACT;
import com.dalreno.common.pin.PinLoginACT;
import com.dalreno.common.pin.PinUpdateACT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;


import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /** Starts the manifest's launcher activity as Android would. */
    private static Activity launcher() {
        // Resolves the launcher intent from the manifest and fails if the launcher is not
        // IntroActivity.
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(IntroActivity.class.getName(), main.getComponent().getClassName());
        return start(IntroActivity.class, main);
    }

    private static String launch() throws Exception {
        return waitNext(launcher(), 0);
    }

    /**
     * The intro goes on by a timer, so this polls every 20 ms for up to 250 tries, about 5 s of
     * real time; it fails if the move came sooner than noneBeforeMs, and returns null if nothing
     * was started.
     */
    private static String waitNext(Activity intro, long noneBeforeMs) throws Exception {
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            String next = nextScreenName(intro);
            if (next != null) {
                assertTrue("went on too early", System.currentTimeMillis() - t0 >= noneBeforeMs);
                assertTrue(intro.isFinishing());
                // Only the simple class name is returned, e.g.
                // "com.dalreno.common.menu.MenuSelectACT" gives "MenuSelectACT".
                return next.substring(next.lastIndexOf('.') + 1);
            }
        }
        return null;
    }

    private static String storedPinColumn() {
        // Reads the raw column instead of going through getPin, so the stored form can be compared
        // with the typed PIN; it is only called once a PIN row exists, as it reads the first row
        // without checking.
        Cursor cursor = db().getReadableDatabase().rawQuery("SELECT PIN_NO FROM DALRENO_PININFO", null);
        cursor.moveToFirst();
        String pin = cursor.getString(0);
        cursor.close();
        return pin;
    }

    /** The keyboard's action key of the field, as the IME sends it. */
    private static void keyboardAction(EditText field) {
        // Masks imeOptions down to the action bits and sends that action, so the test follows
        // whatever action the layout declares for the field.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    /** The screen the logged-in intro (started by a login screen) goes on to. */
    private static String afterLogin(Activity login) throws Exception {
        Intent back = nextScreen(login);
        assertEquals(IntroActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(IntroActivity.EXTRA_LOGGED_IN, false));
        assertTrue(login.isFinishing());
        return waitNext(start(IntroActivity.class, back), 0);
    }

    @Test
    public void launcherGoesOnByTheLoginAndMenuRule() throws Exception {
        // With the default settings the launcher goes to the menu choice.
        assertEquals("MenuSelectACT", launch());
        // The arguments follow the order SettingsTest's row prints: language, login mode, menu
        // choice, intro flag, BLE flag, threshold; login mode "FP" routes to fingerprint.
        settings("kr", "FP", "all", "N", "N", "90");
        assertEquals("BiometricActivity", launch());
        settings("kr", "Y", "all", "N", "N", "90");
        // PIN login with no stored PIN routes to PIN entry; once a PIN is stored it routes to PIN
        // login.
        assertEquals("PinEntryACT", launch());
        db().insertPin("20240101000000000", "1234");
        assertEquals("PinLoginACT", launch());
        // With login off, menu choice "vc" routes to PAM entry, and to the PAM list once a server
        // is stored; "ota" does the same with OTP entry and the OTP login list.
        settings("kr", "N", "vc", "N", "N", "90");
        assertEquals("PAMEntryACT", launch());
        server("20240101000000000", "srv", "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", "30");
        assertEquals("PAMSvrInfoListACT", launch());
        settings("kr", "N", "ota", "N", "N", "90");
        assertEquals("OTPEntryACT", launch());
        login("20240101000000001", "sys", "me", "30");
        assertEquals("OTPLoginInfoListACT", launch());
    }

    @Test
    public void introScreenWaitsBeforeGoingOn() throws Exception {
        // Intro flag "Y" shows a layout first, and language "jp" selects the "ja" locale; the move
        // on must take at least 1.5 s.
        settings("jp", "N", "all", "Y", "N", "90");
        Activity intro = launcher();
        assertEquals("ja", intro.getResources().getConfiguration().locale.getLanguage());
        assertTrue(((ViewGroup) intro.findViewById(android.R.id.content)).getChildCount() > 0);
        assertEquals("MenuSelectACT", waitNext(intro, 1500));
    }

    @Test
    public void pinEntryStoresTheFirstPinEncryptedAndGoesOn() throws Exception {
        settings("kr", "Y", "vc", "N", "N", "90");
        PinEntryACT entry = start(PinEntryACT.class);
        // Two digits are refused with the length message.
        entry.pinInput.setText("12");
        entry.pinConfirm.setText("12");
        keyboardAction(entry.pinConfirm);
        assertEquals(text(R.string.scr_pin_length), toast());
        entry.pinInput.setText("1234");
        entry.pinConfirm.setText("1235");
        // An explicit next action runs the same check as the field's own action and reports the
        // mismatch.
        entry.pinConfirm.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(text(R.string.scr_pin_mismatch), toast());
        // Neither refusal stores a PIN or starts a screen.
        assertEquals(0, db().countPins());
        assertNull(nextScreen(entry));

        entry.pinConfirm.setText("1234");
        keyboardAction(entry.pinConfirm);
        // The stored column differs from the typed PIN while getPin returns it, so the helper
        // decodes on read.
        assertNotEquals("1234", storedPinColumn());
        assertEquals("1234", db().getPin().pinNo);
        // With no server stored, menu choice "vc" sends the logged-in intro to PAM entry.
        assertEquals("PAMEntryACT", afterLogin(entry));
    }

    @Test
    public void pinLoginChecksThePinThenGoesOnToTheMenuChoice() throws Exception {
        settings("kr", "Y", "ota", "N", "N", "90");
        db().insertPin("20240101000000000", "4321");
        login("20240101000000001", "sys", "me", "30");
        PinLoginACT login = start(PinLoginACT.class);
        // OK with an empty field gives the empty-PIN message.
        login.findViewById(R.id.btn_ok).performClick();
        assertEquals(text(R.string.scr_pin_empty), toast());
        login.pinInput.setText("1234");
        keyboardAction(login.pinInput);
        assertEquals(text(R.string.scr_pin_wrong), toast());
        assertNull(nextScreen(login));
        // A wrong PIN leaves the login screen open for another try.
        assertFalse(login.isFinishing());

        login.pinInput.setText("4321");
        login.findViewById(R.id.btn_ok).performClick();
        assertEquals("OTPLoginInfoListACT", afterLogin(login));
    }

    @Test
    public void pinUpdateChecksTheCurrentPinAndStoresTheNewOne() {
        db().insertPin("20240101000000000", "1111");
        PinUpdateACT upd = start(PinUpdateACT.class);
        // A wrong current PIN is refused and the stored PIN stays as it was.
        upd.pinCurrent.setText("9999");
        upd.pinInput.setText("2222");
        upd.pinConfirm.setText("2222");
        keyboardAction(upd.pinConfirm);
        assertEquals(text(R.string.scr_pin_wrong), toast());
        assertEquals("1111", db().getPin().pinNo);

        upd.pinCurrent.setText("1111");
        upd.findViewById(R.id.btn_ok).performClick();
        assertEquals(text(R.string.scr_pin_updated), toast());
        assertEquals("2222", db().getPin().pinNo);
        // The new PIN is stored encoded, like the first one.
        assertNotEquals("2222", storedPinColumn());
        assertTrue(upd.isFinishing());
    }

    @Test
    public void fingerprintUnavailableDialogAnswers() {
        settings("kr", "FP", "all", "N", "N", "90");
        // No fingerprint hardware has been set on the shadow yet, so the screen opens a dialog;
        // its negative answer shows a message and keeps the screen open.
        BiometricActivity none = start(BiometricActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(text(R.string.fingerprint_msg), toast());
        assertFalse(none.isFinishing());

        ShadowFingerprintManager fpm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fpm.setIsHardwareDetected(true);
        fpm.setHasEnrolledFingerprints(false);
        BiometricActivity noneEnrolled = start(BiometricActivity.class);
        // With hardware but no enrolled fingerprint, the positive answer turns fingerprint login
        // off ("N") and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("N", db().getSettings().loginScrYn);
        assertTrue(noneEnrolled.isFinishing());
    }

    @Test
    public void recognisedFingerprintGoesOnLikeAGoodPin() throws Exception {
        settings("kr", "FP", "vc", "N", "N", "90");
        server("20240101000000000", "srv", "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", "30");
        ShadowFingerprintManager fpm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fpm.setIsHardwareDetected(true);
        fpm.setDefaultFingerprints(1);
        BiometricActivity bio = start(BiometricActivity.class);
        // With hardware and one enrolled fingerprint, no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A failed read shows a message and starts nothing; a later success hands back as a good
        // PIN does, and with a server stored under "vc" the PAM list follows.
        fpm.authenticationFails();
        assertEquals(text(R.string.scr_fp_failed), toast());
        assertNull(nextScreen(bio));
        fpm.authenticationSucceeds();
        assertEquals("PAMSvrInfoListACT", afterLogin(bio));
    }

    @Test
    public void menuOpensListOrEntryAsDataIsStored() {
        // With nothing stored, the menu buttons open the entry screens; once a server and an OTP
        // login exist, they open the lists.
        MenuSelectACT menu = start(MenuSelectACT.class);
        menu.findViewById(R.id.btn_pam).performClick();
        assertEquals("com.dalreno.pam.info.PAMEntryACT", nextScreenName(menu));
        menu.findViewById(R.id.btn_otp).performClick();
        assertEquals("com.dalreno.key.info.OTPEntryACT", nextScreenName(menu));
        server("20240101000000000", "srv", "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", "30");
        login("20240101000000001", "sys", "me", "30");
        menu.findViewById(R.id.btn_pam).performClick();
        assertEquals("com.dalreno.pam.list.PAMSvrInfoListACT", nextScreenName(menu));
        menu.findViewById(R.id.btn_otp).performClick();
        assertEquals("com.dalreno.key.list.OTPLoginInfoListACT", nextScreenName(menu));
        menu.findViewById(R.id.btn_setting).performClick();
        assertEquals("com.dalreno.common.setting.SettingACT", nextScreenName(menu));
    }
}
