/*
 * Collects a system name, login id and cycle time, checks them in order and inserts a new login
 * row through DalrenoDbHelper, then closes the screen. onCreate sets the layout and calls
 * bindViews, which finds the three input fields and sends every button to onClick, which branches
 * on the view id. Validation stops at the first failing field, focuses it and shows a toast, so at
 * most one message appears per press. The login type read from the stored settings decides whether
 * the login id is lowercased and checked for an @ before the duplicate query runs.
 */
package com.dalreno.key.info;

import android.annotation.SuppressLint;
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

/**
 * Screen for adding a login entry: a system name, a login id and a cycle time in seconds. It is
 * stored through DalrenoDbHelper only after validation passes and no identical entry exists.
 */
public class OTPEntryACT extends BaseACT implements View.OnClickListener {

    public final static int UNSET = 0;
    public EditText cycleTimeField;
    public EditText systemNameField;
    public EditText loginIdField;

    /**
     * Finds the views and registers the listeners. Any exception stops the wiring at that point
     * and is only printed, so buttons after a failed lookup get no listener.
     */
    public final void bindViews() {
        try {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            View enckeyHelpBtn = this.findViewById(R.id.btnEnckeyHelp);
            enckeyHelpBtn.setOnClickListener(new ViewClickAction(7, this));

            systemNameField = (EditText) this.findViewById(R.id.systemNameField);
            // The text fields are sent to onClick too, but their ids match no case there, so a tap
            // on them falls through to default.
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


            Button btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
            btnSubmit.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Branches on the clicked view's id. An exception in any branch, including a database failure,
     * is caught at the end and only printed, and the screen stays open with no message.
     */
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
                    // FLAG_ACTIVITY_NEW_DOCUMENT lets the settings screen open as its own document
                    // task instead of on top of this one.
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this.startActivity(settingsIntent);
                    break;
                }
                case R.id.btnHelpInfo: {
                    // Builds a plain-text share intent that carries the help text and wraps it in
                    // a chooser, so the user picks which app receives it.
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
                    // Sends the task to the background and finishes this screen. It then kills the
                    // whole process, which also ends every other screen of the app.
                    moveTaskToBack(true);
                    this.finish();
                    Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case R.id.btnBack: {
                    this.finish();
                    break;
                }
                case R.id.btnSubmit: {
                    String sysName;
                    String loginId;
                    String cycleTime;
                    sysName = systemNameField.getText().toString().trim();
                    // Emptiness is tested on the trimmed text, the value that gets stored.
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
                    // The cycle time is checked untrimmed. Empty text gets the minimum-time toast
                    // below, and a non-empty value must then parse as a plain integer.
                    cycleTime = cycleTimeField.getText().toString();
                    if (cycleTime.length() >= 1) {
                        // Values under 3 are refused: "2" shows the 3-second toast, while "30"
                        // continues. Text that is not an integer, such as "3s" or " 30", makes
                        // parseInt throw; the outer catch prints it, and no toast or save follows.
                        if (Integer.parseInt(cycleTimeField.getText().toString()) >= 3) {
                            dbHelper = new DalrenoDbHelper(this);
                            accountRecord = new AccountRecord();
                            // load the settings to read the login type
                            accountRecord = dbHelper.getSettings();
                            boolean invalidEmail = false;
                            String loginType = accountRecord.appCode;
                            if ("mo".equals(loginType) || "mf".equals(loginType)) {
                                // For these types the id is lowercased before the @ test and
                                // before it is stored. So "Bob" and "bob" count as the same login.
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
                            // The name is read again and the cycle time is trimmed, so the query
                            // and the stored row use exactly the same strings.
                            sysName = systemNameField.getText().toString().trim();
                            cycleTime = cycleTimeField.getText().toString().trim();

                            // Builds the WHERE clause as literal SQL. Doubling each single quote
                            // keeps a value inside its quotes, e.g. the name O'Neil becomes
                            // 'O''Neil'. All three columns must match for a row to count as a
                            // duplicate.
                            StringBuilder builder = new StringBuilder();
                            builder.append("WHERE ");
                            builder.append("SYSTEM_NM = '").append(sysName.replace("'", "''")).append("'");
                            builder.append(" AND ");
                            builder.append("LOGIN_ID = '").append(loginId.replace("'", "''")).append("'");
                            builder.append(" AND ");
                            builder.append("CYCLE_TIME = '").append(cycleTime.replace("'", "''")).append("'");

                            // rec is the same object getSettings returned. Only the four fields
                            // set below are changed, and its other fields reach insertOtpLogin as
                            // loaded.
                            AccountRecord rec = accountRecord;

                            // check if the same login already exists
                            int rcdCnt = dbHelper.countOtpLogins(builder.toString());
                            if (rcdCnt == 0) {
                                // A fresh timestamp becomes the row's registration time. The
                                // update screen excludes rows with the REG_DT it was given from
                                // its own duplicate check.
                                rec.regDt = AppHelper.timestamp();
                                rec.systemName = sysName;
                                rec.loginId = loginId;
                                rec.cycleTime = cycleTime;
                                // now insert record
                                dbHelper.insertOtpLogin(rec);
                                // Closing returns to the screen that started this one. When that
                                // is the list screen, its onRestart reloads the rows.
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
     * The layout must be set before bindViews looks up views. A failure anywhere here is printed
     * and leaves the screen partly set up.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.layout_otp_create);


            dbHelper = new DalrenoDbHelper(this);
            dbHelper.countOtpLogins("");


            bindViews();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
