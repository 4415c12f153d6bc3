/*
 * Makes this activity the single click listener of the three menu buttons and routes each click by
 * view id. The PAM and OTP buttons each make a new DalrenoDbHelper on every click. They ask it for
 * a row count and open the list screen when that count is above 0, otherwise the entry screen. The
 * settings button opens SettingACT as a new document.
 */
package com.dalreno.common.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalreno.R;
import com.dalreno.common.setting.SettingACT;
import com.dalreno.key.info.OTPEntryACT;
import com.dalreno.key.list.OTPLoginInfoListACT;
import com.dalreno.pam.info.PAMEntryACT;
import com.dalreno.pam.list.PAMSvrInfoListACT;

import app.base.BaseACT;

import app.db.DalrenoDbHelper;

/**
 * Menu for MENU_CHOICE "all": PAM servers, OTP logins or the settings. Each list opens its entry
 * screen instead while nothing is stored.
 */
public class MenuSelectACT extends BaseACT implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_menu_select);

            // If any lookup or listener call throws, the catch only logs it, and the buttons after
            // it get no listener.
            Button btnPam = findViewById(R.id.btn_pam);
            btnPam.setOnClickListener(this);

            Button btnOtp = findViewById(R.id.btn_otp);
            btnOtp.setOnClickListener(this);

            Button btnSetting = findViewById(R.id.btn_setting);
            btnSetting.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        try {
            Intent intent;
            switch (v.getId()) {
                case R.id.btn_pam:
                    // This replaces the inherited dbHelper on each click; a count of 0 opens
                    // PAMEntryACT.
                    dbHelper = new DalrenoDbHelper(this);
                    intent = new Intent(this, dbHelper.countServers("") > 0 ? PAMSvrInfoListACT.class : PAMEntryACT.class);
                    startActivity(intent);
                    break;

                case R.id.btn_otp:
                    // As with PAM, a count of 0 opens OTPEntryACT instead of the list.
                    dbHelper = new DalrenoDbHelper(this);
                    intent = new Intent(this, dbHelper.countOtpLogins("") > 0 ? OTPLoginInfoListACT.class : OTPEntryACT.class);
                    startActivity(intent);
                    break;

                case R.id.btn_setting:
                    intent = new Intent(this, SettingACT.class);
                    // FLAG_ACTIVITY_NEW_DOCUMENT lets the settings screen open as its own document
                    // in the recents list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // A failed click is only logged, and no screen opens.
            e.printStackTrace();
        }
    }
}
