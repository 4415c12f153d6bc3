/*
 * Edits one stored login. The record's registration time and current values arrive as intent
 * extras and are shown in the three fields. On update they are validated as on the entry screen
 * before the row is rewritten through DalrenoDbHelper.updateOtpLogin. onCreate sets the layout and
 * looks up the fields, then calls bindViews to wire the buttons and loadIntentExtras to fill the
 * fields, in that order. regDate, taken from the intent, ties the shown values to the row: the
 * duplicate query excludes it and the updated record keeps it. Delete only opens a confirmation
 * dialog whose listeners carry out the choice.
 */
package com.dalreno.key.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalreno.R;

import app.AppHelper;
import app.ui.input.ViewClickAction;

import app.base.BaseACT;

import com.dalreno.common.setting.SettingACT;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.setting.ui.ConstantRefListener;
import app.setting.ui.DialogActionListener;

import java.util.Objects;

/**
 * Every button reaches onClick, which branches on the view id. Errors in any branch are printed
 * and otherwise ignored.
 */
public class OTPUpdateACT extends BaseACT implements View.OnClickListener {

    /**
     * Set to this screen when the delete dialog is opened, and null until then.
     */
    public OTPUpdateACT self;
    public final static int UNSET = 0;
    /**
     * Registration time of the record being edited, trimmed from the reg_dt extra. It stays ""
     * when that extra is absent, and the duplicate query then excludes only rows whose REG_DT is
     * empty.
     */
    public String regDate;

    public EditText systemNameField;
    public EditText loginIdField;
    public EditText cycleTimeField;

    /**
     * Starts regDate as an empty string, so the query builder never appends null when the reg_dt
     * extra is missing.
     */
    public OTPUpdateACT(){
        regDate = "";
    }

    /**
     * Registers the listeners. It looks up the three fields again, the same views onCreate already
     * found. An exception stops the wiring at that point and is only printed.
     */
    public final void bindViews() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            View enckeyHelpBtn = this.findViewById(R.id.btnEnckeyHelp);
            enckeyHelpBtn.setOnClickListener(new ViewClickAction(8, this));

            systemNameField = (EditText) this.findViewById(R.id.systemNameField);
            systemNameField.setOnClickListener(this);

            loginIdField = (EditText) this.findViewById(R.id.loginIdField);
            loginIdField.setOnClickListener(this);

            cycleTimeField = (EditText) this.findViewById(R.id.cycleTimeField);
            cycleTimeField.setOnClickListener(this);

            Button btnSettings = (Button) this.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(this);

            Button btnhelp = (Button) this.findViewById(R.id.btnHelpInfo);
            btnhelp.setOnClickListener(this);

            Button btnReturn = (Button) this.findViewById(R.id.btnBack);
            btnReturn.setOnClickListener(this);

            Button btnhide = (Button) this.findViewById(R.id.btnHide);
            btnhide.setOnClickListener(this);

            Button btnDelete = (Button) this.findViewById(R.id.btnDeleteRecord);
            btnDelete.setOnClickListener(this);

            Button btnUpdate = (Button) this.findViewById(R.id.btnUpdateRecord);
            btnUpdate.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies each extra into its field only when it is present, so a missing extra leaves the
     * field as the layout had it. It writes through the field references, so it must run after
     * they are assigned. Each value except system_nm is trimmed first; the system name is shown as
     * received and only trimmed when the update runs.
     */
    public final void loadIntentExtras() {
        try {
            Intent intent = this.getIntent();
            if (intent.getStringExtra("reg_dt") != null) {
                String regDtVal = intent.getStringExtra("reg_dt");
                Objects.requireNonNull(regDtVal);

                regDate = regDtVal.trim();

            }
            if (intent.getStringExtra("system_nm") != null) {
                String systemName = intent.getStringExtra("system_nm");

                this.systemNameField.setText(systemName);

            }
            if (intent.getStringExtra("login_id") != null) {
                String loginId = intent.getStringExtra("login_id");
                Objects.requireNonNull(loginId);

                loginId = loginId.trim();

                this.loginIdField.setText(loginId);

            }
            if (intent.getStringExtra("cycle_time") != null) {
                String cycleTime = intent.getStringExtra("cycle_time");
                Objects.requireNonNull(cycleTime);

                cycleTime = cycleTime.trim();

                this.cycleTimeField.setText(cycleTime);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnSettings: {
                    Intent settingsIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settingsIntent = new Intent(this, SettingACT.class);
                    } else {
                        settingsIntent = new Intent(this, SettingACT.class);
                    }
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this.startActivity(settingsIntent);
                    break;
                }
                case R.id.btnHelpInfo: {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.app_help_text));
                    sendIntent.putExtra(Intent.EXTRA_TITLE, this.getString(R.string.app_help));
                    sendIntent.setType("text/plain");
                    this.startActivity(Intent.createChooser(sendIntent, this.getString(R.string.text_0004)));

                    break;
                }
                case R.id.btnHide: {
                    moveTaskToBack(true);
                    this.finish();
                    Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case R.id.btnBack: {
                    this.finish();
                    break;
                }
                // This branch only shows the confirmation. Any change to the data happens in the
                // Yes listener, which receives this screen.
                case R.id.btnDeleteRecord: {
                    self = this;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    // set title
                    alertDialogBuilder.setTitle(this.getString(R.string.title_confirm));

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(this.getString(R.string.delete_record_alert))
                            .setPositiveButton("Yes", new DialogActionListener(this, 3))
                            .setNegativeButton("No", new ConstantRefListener(3));

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                    break;

                }
                case R.id.btnUpdateRecord: {
                    String sysName;
                    String loginId;
                    String cycleTime;
                    // Validation runs in the same order and with the same messages as on the entry
                    // screen. The first failure focuses its field and stops the update.
                    sysName = systemNameField.getText().toString().trim();
                    if (sysName.length() < 1) {
                        systemNameField.requestFocus();
                        AppHelper.showToast(this, this.getString(R.string.sys_name_empty_alert));
                        break;
                    }
                    loginId = loginIdField.getText().toString().trim();
                    if (loginId.length() < 1) {
                        loginIdField.requestFocus();
                        AppHelper.showToast(this, this.getString(R.string.login_id_empty_alert));
                        break;
                    }
                    cycleTime = cycleTimeField.getText().toString();
                    if (cycleTime.length() >= 1) {
                        // Needs a plain integer of 3 or more. "2" gets the minimum-time toast,
                        // while text such as "abc" throws from parseInt and is only printed by the
                        // outer catch.
                        if (Integer.parseInt(cycleTimeField.getText().toString()) >= 3) {
                            dbHelper = new DalrenoDbHelper(this);
                            accountRecord = new AccountRecord();
                            // load the settings to read the login type
                            accountRecord = dbHelper.getSettings();
                            boolean invalidEmail = false;
                            String loginType = accountRecord.appCode;
                            if ("mo".equals(loginType) || "mf".equals(loginType)) {
                                // Lowercasing here also changes the stored id, so editing "Bob"
                                // under these types saves "bob".
                                loginId = loginIdField.getText().toString().toLowerCase().trim();
                                // these login types do not accept an address with @
                                if (loginId.contains("@")) {
                                    invalidEmail = true;
                                }
                            } else {
                                loginId = loginIdField.getText().toString().trim();
                            }
                            if (invalidEmail) {
                                loginIdField.requestFocus();
                                AppHelper.showToast(this, this.getString(R.string.invalid_login_id_alert));
                                break;
                            }
                            sysName = systemNameField.getText().toString().trim();
                            cycleTime = cycleTimeField.getText().toString().trim();

                            // The REG_DT != term excludes the record being edited, so saving it
                            // unchanged is not a duplicate. Example: row A (name mail, id bob,
                            // cycle 30) saved as is matches only itself, the count is 0 and the
                            // update runs. If row B already holds mail/bob/30, the count is 1 and
                            // the duplicate toast shows. Single quotes are doubled as on the entry
                            // screen.
                            StringBuilder builder = new StringBuilder();
                            builder.append("WHERE ");
                            builder.append("REG_DT != '").append(regDate.replace("'", "''")).append("'");
                            builder.append(" AND ");
                            builder.append("SYSTEM_NM = '").append(sysName.replace("'", "''")).append("'");
                            builder.append(" AND ");
                            builder.append("LOGIN_ID = '").append(loginId.replace("'", "''")).append("'");
                            builder.append(" AND ");
                            builder.append("CYCLE_TIME = '").append(cycleTime.replace("'", "''")).append("'");

                            // rec is the settings object from getSettings. Only the four fields
                            // below are overwritten before it is handed to updateOtpLogin.
                            AccountRecord rec = accountRecord;

                            // check if another record holds the same login
                            int rcdCnt = dbHelper.countOtpLogins(builder.toString());

                            if (rcdCnt == 0) {
                                // The original registration time is passed, not a new one, so
                                // REG_DT stays the value this screen was opened with.
                                rec.regDt = regDate;
                                rec.systemName = sysName;
                                rec.loginId = loginId;
                                rec.cycleTime = cycleTime;
                                // now update record
                                dbHelper.updateOtpLogin(rec);
                                // Finishing returns to the previous screen. The list screen
                                // reloads in onRestart when it comes back into view.
                                this.finish();
                            } else {
                                systemNameField.requestFocus();
                                AppHelper.showToast(this, this.getString(R.string.duplicate_login_created));
                            }

                        } else {
                            cycleTimeField.requestFocus();
                            AppHelper.showToast(this, this.getString(R.string.min_3_seconds_required));
                        }

                    } else {
                        cycleTimeField.requestFocus();
                        AppHelper.showToast(this, this.getString(R.string.min_3_seconds_required));
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The fields are found and made focusable but not clickable before bindViews runs. bindViews
     * catches its own exceptions, so loadIntentExtras still fills the fields even if some button
     * wiring failed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.layout_otp_update);


            systemNameField = (EditText) this.findViewById(R.id.systemNameField);
            systemNameField.setFocusable(true);
            systemNameField.setClickable(false);

            loginIdField = (EditText) this.findViewById(R.id.loginIdField);
            loginIdField.setFocusable(true);
            loginIdField.setClickable(false);

            cycleTimeField = (EditText) this.findViewById(R.id.cycleTimeField);
            cycleTimeField.setFocusable(true);
            cycleTimeField.setClickable(false);


            bindViews();
            loadIntentExtras();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
