/*
 * Shows a one-time code passed in by the caller and runs a countdown against a fixed 60-second
 * cycle. On the register button it compares the code field to that passed-in key before saving the
 * phone number. onCreate wires the views and then reads the phone_no and ota_key extras.
 * loadIntentData fills the code field and sets startTime, while onResume and onPause start and
 * stop the TimerHandler tick messages. A matching code stores the number and moves on to
 * BiometricActivity; a mismatch reopens this screen with the same extras.
 */
package com.dalreno.common.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalreno.R;
import com.dalreno.common.intro.BiometricActivity;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import app.AppHelper;
import app.db.DalrenoDbHelper;
import app.ui.input.ViewClickAction;

import handler.TimerHandler;

import app.ota.OtaKeyGenerator;

import app.base.BaseACT;

import java.util.Date;

public class VerifyACT extends BaseACT implements android.view.View.OnClickListener {

    /**
     * Filled from the phone_no and ota_key extras; both stay empty when the extras are absent.
     */
    public String phoneNumber = "";
    public String otpKey = "";
    public long startTime;
    public TextView codeView, timerView;
    public BootstrapProgressBar progressBar;
    /**
     * Bound to this activity; its MSG_TICK messages are queued after TICK_MS, and onPause drops
     * the ones still queued.
     */
    public final TimerHandler timerHandler = new TimerHandler(this);
    public static final int defaultCode = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_verify);

            codeView = this.findViewById(R.id.result);
            codeView.setFocusable(true);
            codeView.setClickable(false);

            // initViews wires the buttons before loadIntentData fills the code field and queues
            // the first tick.
            initViews();
            loadIntentData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Restarts ticking after each return to the screen; onPause removes the same message type.
        timerHandler.sendEmptyMessageDelayed(TimerHandler.MSG_TICK, TimerHandler.TICK_MS);

    }

    @Override
    public final void onPause() {
        super.onPause();

        timerHandler.removeMessages(TimerHandler.MSG_TICK);

    }

    public final void initViews() {
        try {

            final Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

            this.findViewById(R.id.ibtn_menu).setOnClickListener(new ViewClickAction(6, this));

            codeView = this.findViewById(R.id.result);
            codeView.setOnClickListener(this);

            progressBar = this.findViewById(R.id.progress_bar);
            timerView = this.findViewById(R.id.timer);

            Button menuBtn = this.findViewById(R.id.btn_menu);
            menuBtn.setOnClickListener(this);

            Button shareBtn = this.findViewById(R.id.btn_share);
            shareBtn.setOnClickListener(this);

            Button closeBtn = this.findViewById(R.id.btn_cancel);
            closeBtn.setOnClickListener(this);

            Button exitBtn = this.findViewById(R.id.btn_exit);
            exitBtn.setOnClickListener(this);

            Button registerBtn = this.findViewById(R.id.btn_register);
            registerBtn.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadIntentData() {
        try {

            Intent intent = getIntent();

            if ((intent.getStringExtra("phone_no") != null)) {
                // phone_no is trimmed, but ota_key is kept exactly as sent because the register
                // check compares it character for character.
                phoneNumber = intent.getStringExtra("phone_no").trim();
            }

            if ((intent.getStringExtra("ota_key") != null)) {
                otpKey = intent.getStringExtra("ota_key");
                codeView.setText(otpKey);
            }

            // With a fixed 60-second cycle and r seconds left, startTime = now - (60000 - (1000r -
            // 200)). For r = 45 that is now minus 15200 ms, so the elapsed time already counts the
            // part of the cycle that has passed, plus 200 ms.
            long remainMs = 1000 * OtaKeyGenerator.getRemainSeconds("60");
            long restTime = remainMs - 200;
            startTime = new Date().getTime() - (Long.parseLong("60") * 1000 - restTime);
            timerHandler.sendEmptyMessageDelayed(TimerHandler.MSG_TICK, TimerHandler.TICK_MS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        try {

            switch (v.getId()) {

                case R.id.btn_menu:

                    Intent settingIntent;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        settingIntent = new Intent(this, SettingACT.class);
                    } else {

                        settingIntent = new Intent(this, SettingACT.class);

                    }
                    // REORDER_TO_FRONT brings an existing SettingACT instance forward instead of
                    // stacking a new one.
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

                    finish();

                    break;

                case R.id.btn_exit:
                    // The process is killed right after finish, so code after this case in the
                    // same process does not run.
                    moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                case R.id.btn_register:

                    // Three outcomes. Text not exactly 6 characters long asks for input. Six
                    // characters that differ from otpKey show a mismatch and reopen this screen.
                    // An exact match saves phoneNumber and continues to BiometricActivity. Both
                    // later paths wait 3000 ms on the code view before starting the next screen
                    // and finishing this one.
                    if (codeView.getText().toString().length() != 6) {
                        codeView.requestFocus();
                        AppHelper.showToast(this, getString(R.string.input_otp));
                    } else if (!otpKey.equals(codeView.getText().toString())) {
                        codeView.requestFocus();
                        AppHelper.showToast(this, getString(R.string.otp_mismatch_msg));
                        // reopened with the same phone number and key, 3 seconds later so the
                        // message can be read without holding the UI thread
                        Intent verifyIntent = new Intent(this, VerifyACT.class).putExtras(getIntent());
                        codeView.postDelayed(() -> { startActivity(verifyIntent); VerifyACT.this.finish(); }, 3000);
                    } else {
                        // dbHelper is the field this class inherits; it is created here because
                        // onCreate does not set it.
                        VerifyACT.this.dbHelper = new DalrenoDbHelper(this);
                        dbHelper.updatePhoneNo(phoneNumber);
                        AppHelper.showToast(this, getString(R.string.registered_msg));
                        Intent registerIntent = new Intent(this, BiometricActivity.class);
                        codeView.postDelayed(() -> { startActivity(registerIntent); VerifyACT.this.finish(); }, 3000);
                    }
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
