/*
 * Builds the settings screen from R.xml.setting and routes clicks on its entries to store links,
 * info pages, the dialer, other setting screens or a reset dialog. onCreate reads the saved
 * account settings once and applies their country code as the UI locale. It then registers this
 * activity as click listener on each entry, but wires the phone, identify and pin_update entries
 * only when their condition holds. onPreferenceClick dispatches on the entry key.
 * onRequestPermissionsResult reports denials from the request onCreate makes when no usable phone
 * number is stored.
 */
package com.dalreno.common.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.dalreno.R;
import com.dalreno.common.pin.PinUpdateACT;

import app.AppHelper;
import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.setting.ui.ConstantRefListener;
import app.setting.ui.DialogActionListener;

import app.AppConstants;

import java.util.Locale;

@SuppressLint("ExportedPreferenceActivity")
public class SettingACT extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Requested together under defaultCode; onRequestPermissionsResult matches the results back by
     * that same code.
     */
    public final String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public SettingACT self;
    public static final int defaultCode = 0;

    /**
     * Defaults used only until onCreate replaces them with the stored appCode and phoneNo.
     */
    public String countryCode = "kr";
    public String phoneNumber = "";

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Any exception from here on is printed and swallowed, so a missing entry stops the wiring
        // of every entry after it while the screen still opens.
        try {

            // 정책 설정
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StrictMode.setThreadPolicy(policy);

            super.onCreate(savedInstanceState);

            final DalrenoDbHelper dbHelper = new DalrenoDbHelper(this);
            AccountRecord accountRecord = dbHelper.getSettings();
            countryCode = accountRecord.appCode;
            phoneNumber = accountRecord.phoneNo;
            String pin_check = accountRecord.loginScrYn;

            // The locale is updated before addPreferencesFromResource so entry titles and
            // summaries resolve in the stored language; AppHelper.localeLanguage turns the country
            // code into the language passed to Locale.
            String locale = AppHelper.localeLanguage(countryCode);
            Locale myLocale = new Locale(locale);
            Resources res = getResources();
            Configuration conf = new Configuration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, null);

            addPreferencesFromResource(R.xml.setting);

            Preference appUpdate = findPreference("app_update");
            appUpdate.setOnPreferenceClickListener(this);

            Preference appStar = findPreference("app_star");
            appStar.setOnPreferenceClickListener(this);

            Preference introPAM = findPreference("intro_pam");
            introPAM.setOnPreferenceClickListener(this);

            Preference guidePAM = findPreference("guide_pam");
            guidePAM.setOnPreferenceClickListener(this);


            // The phone entry gets a listener only when R.string.dalreno_phone is non-empty; with
            // an empty string a click on it is not routed here.
            if (getString(R.string.dalreno_phone).length() > 0) {
                Preference phone = findPreference("phone");
                phone.setOnPreferenceClickListener(this);
            }


            Preference appUpdateSetting = findPreference("set_update");
            appUpdateSetting.setOnPreferenceClickListener(this);

            // A stored number shorter than 8 characters counts as missing: permissions are
            // requested and the identify entry becomes clickable so the user can supply one.
            if (phoneNumber.length() < 8) {
                for (String permission : requiredPermissions) {
                    if (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                        AppConstants.requestPermissions(this, requiredPermissions, defaultCode);
                    }
                }

                Preference identify = findPreference("identify");
                identify.setOnPreferenceClickListener(this);
            }

            // PIN change is offered only when at least one PIN exists and loginScrYn is exactly
            // "Y"; any other value, including null, leaves the entry without a listener.
            if (dbHelper.countPins() > 0 && "Y".equals(pin_check)) {
                Preference updatepin = findPreference("pin_update");
                updatepin.setOnPreferenceClickListener(this);
            }

            Preference envreset = findPreference("env_reset");
            envreset.setOnPreferenceClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false rejects every change, so no preference on this screen stores a new value
     * through this listener.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {

        return false;
    }

    /**
     * Dispatches on the entry key; unknown keys fall through with nothing done. Always returns
     * false, so the click is reported as not handled.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {

        try {

            if ("app_update".equals(preference.getKey())) {

                Intent appUpdateIntent = new Intent(Intent.ACTION_VIEW);
                appUpdateIntent.setData(Uri.parse(getString(R.string.dalreno_market)));
                startActivity(appUpdateIntent);

            } else if ("app_star".equals(preference.getKey())) {

                // Same R.string.dalreno_market link as app_update, opened with ACTION_VIEW.
                Intent appStarIntent = new Intent(Intent.ACTION_VIEW);
                appStarIntent.setData(Uri.parse(getString(R.string.dalreno_market)));
                startActivity(appStarIntent);

            } else if ("intro_pam".equals(preference.getKey())) {

                Intent introPAMIntent = new Intent(Intent.ACTION_VIEW);
                introPAMIntent.setData(Uri.parse(getString(R.string.dalreno_intro)));
                startActivity(introPAMIntent);

            } else if ("guide_pam".equals(preference.getKey())) {

                Intent guidePAMIntent = new Intent(Intent.ACTION_VIEW);
                guidePAMIntent.setData(Uri.parse(getString(R.string.dalreno_guide)));
                startActivity(guidePAMIntent);

            } else if ("phone".equals(preference.getKey())) {

                // ACTION_DIAL only opens the dialer with the parsed URI; the call itself is not
                // placed by this step.
                if (getString(R.string.dalreno_phone).length() > 0) {

                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse(getString(R.string.dalreno_phone)));
                    startActivity(callIntent);

                }

            } else if ("set_update".equals(preference.getKey())) {

                Intent appUpdateSettingIntent = new Intent(this, SetUpdateACT.class);
                startActivity(appUpdateSettingIntent);

            } else if ("identify".equals(preference.getKey())) {

                // Reads the SIM line number at click time. Null or fewer than 8 characters opens
                // IdentifyACT; otherwise the number is saved and no screen opens. The field is
                // overwritten in both cases.
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumber = telephonyManager.getLine1Number();
                if (phoneNumber == null || phoneNumber.length() < 8) {
                    Intent identifyIntent = new Intent(this, IdentifyACT.class);
                    startActivity(identifyIntent);
                } else {
                    final DalrenoDbHelper dbHelper = new DalrenoDbHelper(this);
                    dbHelper.updatePhoneNo(phoneNumber);
                }

            } else if ("pin_update".equals(preference.getKey())) {

                Intent updatePINIntent = new Intent(this, PinUpdateACT.class);
                startActivity(updatePINIntent);

            } else if ("env_reset".equals(preference.getKey())) {

                // The Yes and No listeners both receive 2 as their argument; what each does is
                // decided in their own classes.
                self = this;
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.reset_title));
                dialog.setMessage(getString(R.string.reset_msg));
                dialog.setPositiveButton("Yes", new DialogActionListener(this, 2));
                dialog.setNegativeButton("No", new ConstantRefListener(2));
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // permissions and grantResults are index-aligned. Each denied permission raises its own
        // toast naming it, except READ_PHONE_NUMBERS, whose denial is passed over silently.
        if (requestCode == defaultCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Manifest.permission.READ_PHONE_NUMBERS.equals(permissions[i])) {
                    AppHelper.showToast(this, getString(R.string.no_access_rights) + "(" + permissions[i] + ")");
                }
            }
        }

    }
}
