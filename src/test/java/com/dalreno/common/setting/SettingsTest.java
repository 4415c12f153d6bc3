/*
 * Tests the settings list SettingACT, the settings editor SetUpdateACT, the package-removed
 * receiver and reads from the database helper. The helpers start the list and drain the intents
 * its onCreate sends, tap a preference row by key and return what it started, join the settings
 * row into one pipe-separated string for single comparisons, and confirm the latest dialog. Tests
 * that restart the app call AppFixture's noExit first; stored state is set through AppFixture's
 * settings, server and db helpers.
 */
package com.dalreno.common.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalreno.R;
import com.dalreno.common.intro.IntroActivity;
import com.dalreno.common.pin.PinUpdateACT;
import com.dalreno.pam.info.PAMCreateACT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingACT settingScreen() {
        SettingACT a = start(SettingACT.class);
        // Each nextScreen call removes one started intent, so draining here leaves the queue empty
        // and tap later returns only what the tap started.
        while (nextScreen(a) != null) {
            // the permission requests of onCreate
        }
        return a;
    }

    /** Taps the preference row with the key, as the list does; returns the screen asked for. */
    private static Intent tap(SettingACT a, String key) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is cast to Preference; a matching row is clicked with its position
            // also passed as the id, and if no row matches nothing is clicked.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        return nextScreen(a);
    }

    private static String row(AccountRecord s) {
        // Joined in the order language, login mode, menu choice, intro flag, BLE flag, threshold;
        // the defaults give "kr|N|all|N|N|90".
        return s.appCode + "|" + s.loginScrYn + "|" + s.menuChoice + "|" + s.introScrYn + "|" + s.bleYn + "|" + s.rxDbm;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the button posts run before the test checks its effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void preferencesOpenWhatTheirKeysSay() {
        SettingACT a = settingScreen();
        String[][] links = {{"app_update", Intent.ACTION_VIEW, text(R.string.dalreno_market)},
                {"app_star", Intent.ACTION_VIEW, text(R.string.dalreno_market)},
                {"intro_pam", Intent.ACTION_VIEW, text(R.string.dalreno_intro)},
                {"guide_pam", Intent.ACTION_VIEW, text(R.string.dalreno_guide)},
                {"phone", Intent.ACTION_DIAL, text(R.string.dalreno_phone)}};
        for (String[] link : links) {
            Intent next = tap(a, link[0]);
            // The preference key is the assertion message, so a failure names the row.
            assertEquals(link[0], link[1] + " " + link[2], next.getAction() + " " + next.getDataString());
        }
        assertEquals(SetUpdateACT.class.getName(), tap(a, "set_update").getComponent().getClassName());
    }

    @Test
    public void identifyOpensIdentifyWithoutAPhoneAndStoresAReadableOne() {
        // With no phone number available, identify opens IdentifyACT.
        assertEquals(IdentifyACT.class.getName(), tap(settingScreen(), "identify").getComponent().getClassName());

        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Once the telephony line number is readable, tapping identify stores it and opens
        // nothing.
        shadowOf(tm).setLine1Number("01012345678");
        assertNull(tap(settingScreen(), "identify"));
        assertEquals("01012345678", db().getSettings().phoneNo);
    }

    @Test
    public void pinUpdateOnlyWithPinLoginAndAStoredPin() {
        settings("kr", "Y", "all", "N", "N", "90");
        // PIN login with no stored PIN opens nothing, a stored PIN with login off opens nothing,
        // and only both together open PinUpdateACT.
        assertNull(tap(settingScreen(), "pin_update"));
        db().insertPin("20240101000000000", "1234");
        settings("kr", "N", "all", "N", "N", "90");
        assertNull(tap(settingScreen(), "pin_update"));
        settings("kr", "Y", "all", "N", "N", "90");
        assertEquals(PinUpdateACT.class.getName(), tap(settingScreen(), "pin_update").getComponent().getClassName());
    }

    @Test
    public void resetAsksThenKeepsLanguageDeletesDevicesAndPinAndRestarts() {
        noExit();
        settings("en", "Y", "vc", "Y", "Y", "120");
        DalrenoDbHelper db = db();
        db.updatePhoneNo("01012345678");
        db.insertPin("20240101000000000", "1234");
        db.replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:01", "Y");
        SettingACT a = settingScreen();
        // Reset first asks with a dialog, and nothing changes before the answer.
        tap(a, "env_reset");
        assertEquals(text(R.string.reset_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        AccountRecord s = db().getSettings();
        // After yes the language "en" is kept while the other fields return to their defaults; the
        // phone is cleared, PINs and devices are deleted, and the app restarts at IntroActivity.
        assertEquals("en|N|all|N|N|90", row(s));
        assertEquals("", s.phoneNo);
        assertEquals(0, db().countPins() + db().getDeviceInfos("").size());
        assertEquals(IntroActivity.class.getName(), nextScreenName(a));
    }

    @Test
    public void languageSetsTheLocaleAndADeniedPermissionNamesItself() {
        settings("jp", "N", "all", "N", "N", "90");
        SettingACT a = settingScreen();
        assertEquals("ja", a.getResources().getConfiguration().getLocales().get(0).getLanguage());

        int denied = PackageManager.PERMISSION_DENIED;
        // A single denied READ_PHONE_NUMBERS gives no toast, while a denied CALL_PHONE gives the
        // no-rights message with the permission named in parentheses.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{denied});
        assertEquals(0, ShadowToast.shownToastCount());
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE},
                new int[]{denied, denied});
        assertEquals(text(R.string.no_access_rights) + "(" + Manifest.permission.CALL_PHONE + ")", toast());
    }

    @Test
    public void editorShowsTheStoredSettings() {
        settings("en", "FP", "vc", "Y", "N", "120");
        SetUpdateACT a = start(SetUpdateACT.class);
        // The editor shows the stored language and threshold, and each spinner shows the label for
        // its stored value.
        assertEquals("en 120", a.languageInput.getText() + " " + a.thresholdInput.getText());
        assertEquals("Intro screen: on|Login: fingerprint|Menu: PAM|BLE: off", a.modeSpinner.getSelectedItem() + "|"
                + a.authSpinner.getSelectedItem() + "|" + a.scopeSpinner.getSelectedItem() + "|" + a.notifySpinner.getSelectedItem());
        // The BLE button is hidden, as BLE is off in these settings.
        assertEquals(View.GONE, a.bleButton.getVisibility());
    }

    @Test
    public void saveRefusesBadInputWithItsMessageAndStoresNothing() {
        SetUpdateACT a = start(SetUpdateACT.class);
        Button save = a.findViewById(R.id.save);
        // Each row holds language, threshold and the expected message: a language must be two
        // letters and a threshold between 50 and 150, so 49 and 151 are refused; the last row
        // passes both checks but picks fingerprint without hardware.
        String[][] bad = {{"eng", "90", text(R.string.dlg_info_language)}, {"e", "90", text(R.string.dlg_info_language)},
                {"en", "49", text(R.string.dlg_info_threshold)}, {"en", "151", text(R.string.dlg_info_threshold)},
                {"en", "150", text(R.string.dlg_info_fingerprint)}};
        // Position 2 of the login spinner stores "FP", as the good-save test shows; idling lets
        // the selection listener run before the saves.
        a.authSpinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        for (String[] input : bad) {
            a.languageInput.setText(input[0]);
            a.thresholdInput.setText(input[1]);
            save.performClick();
            assertEquals(input[0] + "/" + input[1], input[2], toast());
        }
        // None of the refusals stores anything, so the defaults remain and no restart follows.
        assertEquals("kr|N|all|N|N|90", row(db().getSettings()));
        assertNull(nextScreenName(a));
    }

    @Test
    public void goodSaveStoresTheRowAppliesTheLanguageAndRestarts() {
        noExit();
        ((ShadowFingerprintManager) Shadow.extract(app().getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        SetUpdateACT a = start(SetUpdateACT.class);
        Button save = a.findViewById(R.id.save);
        // An empty language is accepted and keeps "kr", and 50 is the lowest threshold accepted.
        a.languageInput.setText("");
        a.thresholdInput.setText("50");
        save.performClick();
        assertEquals("kr|N|all|N|N|50", row(db().getSettings()));
        assertEquals(IntroActivity.class.getName(), nextScreenName(a));

        // " EN" is stored as "en"; auth position 2 gives "FP", scope position 2 gives "ota", mode
        // position 1 turns the intro on, and fingerprint passes because hardware was reported
        // above.
        a.languageInput.setText(" EN");
        a.authSpinner.setSelection(2);
        a.scopeSpinner.setSelection(2);
        a.modeSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        save.performClick();
        assertEquals("en|FP|ota|Y|N|50", row(db().getSettings()));
        // Saving applies the new locale to the screen at once.
        assertEquals("en", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void bleOnShowsThresholdAndDevicesButtonWhenTheDeviceHasBle() {
        settings("kr", "N", "all", "N", "Y", "90");
        SetUpdateACT a = start(SetUpdateACT.class);
        // BLE is on but the device lacks the Bluetooth features, so the button stays hidden.
        assertEquals(View.GONE, a.bleButton.getVisibility());

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A new instance is started because the features are read when the screen is created.
        a = start(SetUpdateACT.class);
        assertEquals(View.VISIBLE, a.thresholdInput.getVisibility());
        assertEquals(View.VISIBLE, a.bleButton.getVisibility());
        a.bleButton.performClick();
        assertEquals(BLEDeviceScanACT.class.getName(), nextScreenName(a));
    }

    @Test
    public void packageRemovalAsksAndYesDeletesAllStoredData() {
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other"));
        boolean registered = false;
        // Checks that the manifest registers the receiver for package removals.
        for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(removed, 0)) {
            registered |= PKRemovedReceiverACT.class.getName().equals(r.activityInfo.name);
        }
        assertTrue(registered);
        DalrenoDbHelper db = db();
        db.insertPin("20240101000000000", "1234");
        db.replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:01", "Y");
        AccountRecord server = new AccountRecord();
        server.regDt = "20240101000000000";
        server.serverName = "Srv1";
        db.insertServer(server);
        db.insertOtpLogin(server);

        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED)); // Robolectric's filter holds the action only
        ShadowLooper.idleMainLooper();
        // The broadcast makes the receiver show a dialog, and yes deletes servers, OTP logins,
        // PINs, settings and devices alike.
        yes();
        assertEquals(0, db().countServers("") + db().countOtpLogins("") + db().countPins() + db().countSettings() + db().getDeviceInfos("").size());
    }

    @Test
    public void settingsButtonOpensSettingsBelowAndroidO() {
        resetBle();
        server("1", "alpha", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "30");
        Activity[] screens = {start(BLEDeviceScanACT.class), start(IdentifyACT.class), start(SetUpdateACT.class),
                start(PAMCreateACT.class, new Intent(app(), PAMCreateACT.class).putExtra("reg_dt", "1"))};
        int[] buttons = {R.id.quick_information_setting, R.id.quick_information_setting,
                R.id.quick_information_setting, R.id.btn_setting};
        for (Activity a : screens) {
            while (nextScreen(a) != null) {
                // what onCreate asked for
            }
        }
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to API 25 so these screens take their branch for versions below O, which
        // opens SettingACT; the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            for (int i = 0; i < screens.length; i++) {
                screens[i].findViewById(buttons[i]).performClick();
                assertEquals(SettingACT.class.getName(), nextScreenName(screens[i]));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void readsOfAMissingTableGiveNothingInsteadOfFailing() {
        DalrenoDbHelper db = db();
        // With a table dropped, the helper's reads return empty lists and zero counts instead of
        // throwing.
        db.getWritableDatabase().execSQL("DROP TABLE DALRENO_DEVICEINFO");
        assertEquals(0, db.getDeviceServerNames().size() + db.countEmbeddedDevices("") + db.getDeviceInfos("").size());
    }
}
