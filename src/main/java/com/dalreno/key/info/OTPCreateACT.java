/*
 * Shows the current one-time code for the account passed in by the caller, with a countdown set to
 * the code's cycle, and can push codes for stored accounts to BLE devices. onCreate loads stored
 * settings, may request permissions, resolves a phone number in checkPhoneAndIdentify, then reads
 * the caller's extras. onResume shows the code only when login id, phone number and cycle time are
 * all non-empty, and finishes otherwise. When the stored bleYn flag is "Y", showOtpCode registers
 * stored devices with BleGattManager and starts a scan. markOutgoing and saveMessage write
 * per-device messages, and postRefresh posts MSG_CONNECTED to a main-looper RefreshHandler.
 */
package com.dalreno.key.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalreno.R;
import com.dalreno.common.setting.IdentifyACT;
import com.dalreno.common.setting.SettingACT;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import app.AppHelper;
import app.callback.BleLogger;

import app.ble.BleGattManager;

import app.base.BaseACT;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.ota.OtaKeyGenerator;

import keyinfo.ActionClickListener;
import keyinfo.ExitRunnable;
import keyinfo.RefreshHandler;

import handler.TimerHandler;

import app.AppConstants;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.O)
public class OTPCreateACT extends BaseACT implements View.OnClickListener {

    /**
     * Asked for in one request under defaultCode, only when no phone number is stored.
     */
    public final String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public String regDate = "";
    public String systemName = "";
    public String loginId = "";
    public String cycleTime = "";

    /**
     * Defaults replaced in onCreate by the stored bleYn, appCode, rxDbm and phoneNo values.
     */
    public String autoRegister = "N";
    public String countryCode = "kr";
    /**
     * Parsed with Integer.parseInt into BleGattManager.rssiThreshold, so it must hold a plain
     * integer such as the default "90".
     */
    public String rxDbm = "90";
    public String phoneNumber = "";

    public static final int defaultCode = 0;
    /**
     * 0 or 1: showOtpCode sets 1 while starting a scan and falls back to 0 when the scan does not
     * start.
     */
    public int state = 0;

    /**
     * Reference time for the countdown, set by showOtpCode from the remaining seconds of the
     * cycle.
     */
    public long startTime;
    public TextView infoView;
    public TextView statusView;
    public TextView codeView;
    public Button confirmButton;
    public OTPCreateACT activity;
    public BootstrapProgressBar progressBar;
    /**
     * Tick messages for this handler are queued by onResume and showOtpCode and removed in
     * onPause.
     */
    public final RefreshHandler timerHandler = new RefreshHandler(this);
    /**
     * Handed to BleGattManager as its logger in syncOtpAccounts, but only while no scan is
     * running.
     */
    public final BleLogger updateCallback = new BleLogger(28, this);

    static {
        new Handler();
    }

    /**
     * Wires the views, then makes sure a phone number exists. With fewer than 8 stored characters
     * it reads the SIM line number, saving it when it has at least 8 and otherwise opening
     * IdentifyACT and finishing. A SecurityException from the phone lookup only shows a toast and
     * keeps the screen. Any other exception, including the NullPointerException from a null line
     * number, opens IdentifyACT and finishes.
     */
    public final void checkPhoneAndIdentify() {

        try {
            final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

            this.findViewById(R.id.ibtn_menu).setOnClickListener(new ActionClickListener(this, 0));

            infoView = this.findViewById(R.id.text_id);
            infoView.setOnClickListener(this);


            // The copy button and the code view start out not clickable, but setOnClickListener
            // makes a view clickable again, so both answer taps through ActionClickListener.
            TextView copyBtn = this.findViewById(R.id.btn_copy);
            copyBtn.setFocusable(true);
            copyBtn.setClickable(false);
            copyBtn.setOnClickListener(new ActionClickListener(this, 1));

            codeView = this.findViewById(R.id.result);
            codeView.setFocusable(true);
            codeView.setClickable(false);
            codeView.setOnClickListener(new ActionClickListener(this, 2));

            progressBar = this.findViewById(R.id.progress_bar);
            statusView = this.findViewById(R.id.timer);

            Button menuBtn = this.findViewById(R.id.btn_menu);
            menuBtn.setOnClickListener(this);

            Button shareBtn = this.findViewById(R.id.btn_share);
            shareBtn.setOnClickListener(this);

            Button closeBtn = this.findViewById(R.id.btn_cancel);
            closeBtn.setOnClickListener(this);

            Button exitBtn = this.findViewById(R.id.btn_exit);
            exitBtn.setOnClickListener(this);

            Button modifyBtn = this.findViewById(R.id.btn_modify);
            modifyBtn.setOnClickListener(this);

            confirmButton = this.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(this);

            if (phoneNumber.length() < 8) {

                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                phoneNumber = telephonyManager.getLine1Number();
                if (phoneNumber.length() < 8) {

                    Intent identifyIntent = new Intent(this, IdentifyACT.class);
                    startActivity(identifyIntent);
                    this.finish();

                } else {

                    dbHelper = new DalrenoDbHelper(this);
                    dbHelper.updatePhoneNo(phoneNumber);

                }
            }

        } catch (SecurityException e) {

            e.printStackTrace();
            AppHelper.showToast(this, getString(R.string.no_permit_to_register));

        } catch (Exception e) {

            e.printStackTrace();
            Intent identifyIntent = new Intent(this, IdentifyACT.class);
            startActivity(identifyIntent);
            this.finish();

        }
    }

    /**
     * Reads the four extras that the modify button also sends on; each absent extra keeps its
     * current value, and login_id is lower-cased only for the country codes "mo" and "mf".
     */
    public final void loadIntentExtras() {
        try {

            Intent intent = getIntent();

            if ((intent.getStringExtra("reg_dt") != null)) {
                regDate = intent.getStringExtra("reg_dt").trim();
            }

            if ((intent.getStringExtra("system_nm") != null)) {
                systemName = intent.getStringExtra("system_nm");
            }

            if ((intent.getStringExtra("login_id") != null)) {
                if ("mo".equals(countryCode) || "mf".equals(countryCode)) {
                    loginId = intent.getStringExtra("login_id").toLowerCase().trim();
                } else {
                    loginId = intent.getStringExtra("login_id").trim();
                }
            }

            if ((intent.getStringExtra("cycle_time") != null)) {
                cycleTime = intent.getStringExtra("cycle_time").trim();
            }

            // A blank system name shows "[ loginId ]", and both names present show "[ system /
            // loginId ]"; a system name with an empty login id leaves the text as it was.
            if ("".equals(systemName.trim())) {
                infoView.setText("[ " + loginId + " ]");
            } else if (!"".equals(systemName) && !"".equals(loginId)) {
                infoView.setText("[ " + systemName + " / " + loginId + " ]");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the code view first, so a failure while computing leaves it empty rather than showing
     * the previous code.
     */
    public final void showOtpCode() {

        try {
            codeView.setText("");
            // shift the timer start so the progress matches the current key cycle
            long timerSec = 1000 * OtaKeyGenerator.getRemainSeconds(cycleTime);
            // With cycleTime "30" and 12 seconds left: timerSec 12000, restTime 11800, startTime =
            // now - (30000 - 11800) = now - 18200 ms. A non-numeric cycleTime makes Long.parseLong
            // throw, so no code is created.
            long restTime = timerSec - 200;
            startTime = new Date().getTime() - (Long.parseLong(cycleTime) * 1000 - restTime);

            String otpKey = OtaKeyGenerator.createKey(loginId, phoneNumber, cycleTime);
            // Splits the key into two groups of three, e.g. "123456" becomes "123 456"; a key
            // shorter than 6 characters throws and the view stays empty.
            String strOut = otpKey.substring(0, 3) + " " + otpKey.substring(3, 6);
            codeView.setText(strOut);
            timerHandler.sendEmptyMessageDelayed(RefreshHandler.MSG_TICK, TimerHandler.TICK_MS);

            // Only with bleYn "Y": devices are registered before the scan starts, and state
            // records whether startScan reported success.
            if ("Y".equals(autoRegister)) {
                this.syncOtpAccounts();
                state = 1;
                if (!isSessionValid(Boolean.FALSE)) {
                    state = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For every device name BleGattManager reports, finds the first stored account whose server
     * name before "/" matches it. It writes "<OUT> " plus the part after "/", or just "<OUT>" when
     * the name does not split into exactly two parts. A server name "A/B" on device "A" sends
     * "<OUT> B"; "A/B/C" sends "<OUT>". A refresh is posted before each device and after each
     * write.
     */
    public final void markOutgoing() {

        try {

            List<String> deviceNames = BleGattManager.getInstance(this).getDeviceNames();
            List<AccountRecord> accountRecords = new DalrenoDbHelper(this).getAllAccounts();
            int i, j;
            String address;

            for (i = 0; i < deviceNames.size(); i++) {
                address = deviceNames.get((i));

                postRefresh();

                for (j = 0; j < accountRecords.size(); j++) {
                    String[] deviceInfoSplit = accountRecords.get(j).serverName.split("/");
                    if (address.equals(deviceInfoSplit[0].trim())) {
                        if (deviceInfoSplit.length == 2) {
                            BleGattManager.getInstance(this).writeToDevice(address, "<OUT> " + deviceInfoSplit[1].trim());
                        } else {
                            BleGattManager.getInstance(this).writeToDevice(address, "<OUT>");
                        }

                        postRefresh();

                        break;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the outgoing marks, sleeps 500 ms on the calling thread, then closes every connection
     * and posts a refresh.
     */
    public final void startSync() {

        try {

            this.markOutgoing();

            Thread.sleep(500);

            BleGattManager.getInstance(OTPCreateACT.this).closeAll();

            this.postRefresh();

            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one message per stored account to the given device. Accounts with login id "PAM" get
     * a code from their secure key and cycle, followed by the server name parts split on "/"; for
     * "S/R" that reads "<code> S R". All other accounts get a code from login id, phone number and
     * cycle, followed by the raw server name and the login id.
     */
    public final void saveMessage(final String address) {
        try {

            List<AccountRecord> accountRecords = new DalrenoDbHelper(this).getAllAccounts();

            postRefresh();

            for (int j = 0; j < accountRecords.size(); j++) {

                AccountRecord record = accountRecords.get(j);
                String deviceValue, otpKey;

                if ("PAM".equals(record.loginId)) {

                    otpKey = OtaKeyGenerator.generateCode(record.secureKey, record.cycleTime);
                    String[] deviceInfoSplit = record.serverName.split("/");
                    if (deviceInfoSplit.length == 2) {
                        deviceValue = otpKey + " " + deviceInfoSplit[0].trim() + " " + deviceInfoSplit[1].trim();
                    } else {
                        deviceValue = otpKey + " " + deviceInfoSplit[0].trim();
                    }

                } else {

                    // A missing phone number is fetched and stored; Objects.toString turns a null
                    // line number into "", which is not saved, so the next account tries again.
                    if ("".equals(phoneNumber)) {
                        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        phoneNumber = Objects.toString(telephonyManager.getLine1Number(), "");
                        if (phoneNumber.length() > 0) {
                            dbHelper = new DalrenoDbHelper(this);
                            dbHelper.updatePhoneNo(phoneNumber);
                        }
                    }

                    otpKey = OtaKeyGenerator.createKey(record.loginId, phoneNumber, record.cycleTime);
                    deviceValue = otpKey + " " + record.serverName + " " + record.loginId;

                }
                BleGattManager.getInstance(this).writeToDevice(address, deviceValue);

                postRefresh();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers each stored device with BleGattManager. For every server name, each device record
     * is added by name only when isEmbed is "Y", and otherwise with its stored address. dbHelper
     * must already be set, which onCreate does.
     */
    public final void syncOtpAccounts() {

        try {

            BleGattManager bleGattManager = BleGattManager.getInstance(this);
            BleLogger bleLogger = this.updateCallback;

            // The logger is swapped only while no scan runs, so an ongoing scan keeps reporting to
            // its current logger.
            if (!bleGattManager.scanning) {
                bleGattManager.logger = bleLogger;
            }

            List<String> advData = this.dbHelper.getDeviceServerNames();

            int i;

            for (i = 0; i < advData.size(); i++) {
                List<AccountRecord> records = this.dbHelper.getDeviceInfos(advData.get(i));
                for (int j = 0; j < records.size(); j++) {
                    if ("Y".equals(records.get(j).isEmbed)) {
                        BleGattManager.getInstance(OTPCreateACT.this).addDevice(advData.get(i), "", Boolean.TRUE);
                    } else {
                        BleGattManager.getInstance(OTPCreateACT.this).addDevice(advData.get(i), records.get(j).deviceAddr, Boolean.FALSE);
                    }
                }
            }

            // After the loop i equals the number of server names, so the pending name and RSSI
            // threshold are set only when at least one exists; a non-numeric rxDbm throws after
            // the devices were added.
            if (i > 0) {
                BleGattManager.getInstance(OTPCreateACT.this).pendingName = "DalreNo";
                BleGattManager.rssiThreshold = Integer.parseInt(rxDbm);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the handler on the main looper, so this can be called from any thread and
     * MSG_CONNECTED is handled on the main thread.
     */
    public final void postRefresh() {
        try {
            Handler handler = new RefreshHandler(this, Looper.getMainLooper());
            handler.sendEmptyMessage(RefreshHandler.MSG_CONNECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns what startScan reports, or false when it throws.
     */
    public final boolean isSessionValid(final Boolean boolChk) {

        boolean res = false;
        try {

            res = BleGattManager.getInstance(this).startScan(boolChk);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        Handler handler = new Handler();
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_otp_create);

            dbHelper = new DalrenoDbHelper(this);
            accountRecord = new AccountRecord();
            accountRecord = dbHelper.getSettings();
            activity = this;

            countryCode = accountRecord.appCode;
            autoRegister = accountRecord.bleYn;
            rxDbm = accountRecord.rxDbm;
            phoneNumber = accountRecord.phoneNo;

            // Permissions are asked for only when no phone number is stored; one denied permission
            // is enough to request the whole list.
            if ("".equals(phoneNumber)) {
                for (String Permission : requiredPermissions) {
                    if (checkCallingOrSelfPermission(Permission) == PackageManager.PERMISSION_DENIED) {

                        AppConstants.requestPermissions(this, requiredPermissions, defaultCode);
                        // one request asks for all of them
                        break;
                    }
                }
            }

            // Order matters: checkPhoneAndIdentify looks up infoView, which loadIntentExtras
            // writes, and countryCode must already hold the stored value for the login id case
            // rule.
            this.checkPhoneAndIdentify();
            this.loadIntentExtras();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        try {

            super.onResume();
            timerHandler.sendEmptyMessageDelayed(RefreshHandler.MSG_TICK, TimerHandler.TICK_MS);

            // Counting connections and posting a refresh happen on every resume, before the value
            // check may finish the screen.
            BleGattManager.getInstance(this).countConnected();
            this.postRefresh();

            // All three values are needed to build a code; any empty one closes the screen
            // instead.
            if (!"".equals(loginId) && !"".equals(phoneNumber) && !"".equals(cycleTime)) {

                this.showOtpCode();

            } else {

                this.finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {

        try {
            super.onPause();
            timerHandler.removeMessages(RefreshHandler.MSG_TICK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default back handling is not called; ExitRunnable runs 500 ms later on this thread's
     * handler instead.
     */
    @Override
    public final void onBackPressed() {

        try {
            Handler handler = new Handler();
            handler.postDelayed(new ExitRunnable(this), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(final View v) {

        try {

            switch (v.getId()) {
                // Refreshes the connection count and recomputes the code on demand, with the same
                // empty-value rule as onResume.
                case R.id.btn_confirm:

                    BleGattManager.getInstance(OTPCreateACT.this).countConnected();
                    this.postRefresh();

                    if ("".equals(loginId) || "".equals(phoneNumber) || "".equals(cycleTime)) {

                        this.finish();

                    } else {
                        this.showOtpCode();

                    }

                    break;

                case R.id.btn_menu:

                    Intent settingIntent = new Intent(this, SettingACT.class);
                    settingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(settingIntent);
                    break;

                case R.id.btn_share:

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.usage_msg));
                    shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.intro_title));
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
                    break;

                case R.id.btn_cancel:

                    this.finish();
                    break;

                case R.id.btn_exit:

                    moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                case R.id.btn_modify:

                    // Passes the four values under the same keys loadIntentExtras reads, then
                    // finishes this screen.
                    Intent modifyIntent = new Intent(this, OTPUpdateACT.class);
                    modifyIntent.putExtra("reg_dt", regDate);
                    modifyIntent.putExtra("system_nm", systemName);
                    modifyIntent.putExtra("login_id", loginId);
                    modifyIntent.putExtra("cycle_time", cycleTime);
                    startActivity(modifyIntent);
                    this.finish();
                    break;

                default:

                    break;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // Same rule as the settings screen: one toast per denied permission, except
        // READ_PHONE_NUMBERS.
        if (requestCode == defaultCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Manifest.permission.READ_PHONE_NUMBERS.equals(permissions[i])) {
                    AppHelper.showToast(this, getString(R.string.no_access_rights) + "(" + permissions[i] + ")");
                }
            }
        }

    }
}
