/*
 * Edits the app's stored settings: a two-letter language code, the auth method, the scope, the
 * vibration mode, the BLE flag and a threshold. onCreate binds the inputs and spinners, and
 * loadSettings copies the stored record into the fields and views. setupViews runs only after
 * that, because it reads bleEnabled to show or hide the threshold input and the BLE button. Save
 * runs saveSettings, which checks the input, inserts or updates the settings, applies the language
 * as locale and restarts the app. The BLE button opens BLEDeviceScanACT.
 */
package com.dalreno.common.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalreno.R;

import app.AppHelper;
import app.ui.input.ViewClickAction;

import app.AppUtils;

import app.base.BaseACT;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.setting.ui.SpinnerSelectListener;

public class SetUpdateACT extends BaseACT implements View.OnClickListener {

    public final static int initialValue = 0;

    public EditText 					languageInput;
    public EditText 					thresholdInput;

    /**
     * These defaults stay only where loadSettings fails before replacing them. saveSettings writes
     * all six back, taking language and threshold from the text fields and the other four as these
     * fields hold them at save time.
     */
    public String						language 		= "en";
    public String						authMethod		= "N";
    public String						scope 			= "all";
    public String						vibrationMode	= "N";
    public String						bleEnabled 		= "N";
    /**
     * The default 90 lies inside the 50 to 150 range that saveSettings accepts.
     */
    public String 						threshold 		= "90";

    public Spinner 					modeSpinner;
    public Spinner 					authSpinner;
    public Spinner 					scopeSpinner;
    public	Spinner						notifySpinner;
    public Button                      bleButton;

    /**
     * 생성
     */
    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);

            setContentView(R.layout.activity_set_update);

            languageInput = findViewById(R.id.set_update_language);
            languageInput.setFocusable(true);
            languageInput.setClickable(false);

            thresholdInput = findViewById(R.id.set_update_threshold);
            thresholdInput.setFocusable(true);
            thresholdInput.setClickable(false);

            modeSpinner = findViewById(R.id.set_update_mode_spinner);
			// Each spinner's listener gets this screen and its own index, from 0 to 3. The
			// listeners are set before loadSettings calls setSelection.
			modeSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 0));

			authSpinner = findViewById(R.id.set_update_auth_spinner);
			authSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 1));

			scopeSpinner = findViewById(R.id.set_update_scope_spinner);
			scopeSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 2));

			notifySpinner = findViewById(R.id.set_update_notify_spinner);
			notifySpinner.setOnItemSelectedListener(new SpinnerSelectListener(this, 3));

			// DB 변수 읽기
			loadSettings();

			// 메인과 버튼 처리
			setupViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 액션 버튼 처리
     */
    public final void setupViews(){
        try{
            // 전자휠 진동 모드 가져오기
            Vibrator vibrator 	= (Vibrator)this.getSystemService(VIBRATOR_SERVICE);

            final View logo_main 			= findViewById(R.id.imageView_logo_main);
			// logo_main에 클릭 리스너 추가.
            logo_main.setOnClickListener(new ViewClickAction(5, this));	// 액션 버튼 처리

            // The inputs are looked up again by the same ids as in onCreate, now to route their
            // taps to onClick, which has no case for them.
            languageInput	= findViewById(R.id.set_update_language);
            languageInput.setOnClickListener(this);

            thresholdInput	= findViewById(R.id.set_update_threshold);
            thresholdInput.setOnClickListener(this);

            // 사용자 메뉴: 설정, 정보, 이전, 종료
            Button settingButton = findViewById(R.id.quick_information_setting);
            Button infoButton 	= findViewById(R.id.quick_information_info);
            Button backButton 	= findViewById(R.id.quick_information_back);
            Button exitButton 	= findViewById(R.id.quick_information_exit);

            Button updateButton = findViewById(R.id.save);
            bleButton 			= findViewById(R.id.set_update_ble);

            settingButton.setOnClickListener(this);
            infoButton	 .setOnClickListener(this);
            backButton	 .setOnClickListener(this);
            exitButton	 .setOnClickListener(this);

            updateButton .setOnClickListener(this);
            bleButton	 .setOnClickListener(this);

            // Only a stored bleEnabled of exactly Y can show the BLE controls, and only when the
            // device reports both Bluetooth and Bluetooth LE. A missing feature hides the controls
            // and shows a toast naming which one is missing. INVISIBLE keeps the threshold input's
            // space in the layout, while GONE removes the button's.
            if("Y".equals(bleEnabled)) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                    thresholdInput.setVisibility(EditText.INVISIBLE);
                    bleButton.setVisibility(Button.GONE);

                    AppHelper.showToast(this, getString(R.string.dlg_info_ble_1));
                }
                else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    thresholdInput.setVisibility(EditText.INVISIBLE);
                    bleButton.setVisibility(Button.GONE);

                    AppHelper.showToast(this, getString(R.string.dlg_info_ble_2));
                }
                else {
                    thresholdInput.setVisibility(EditText.VISIBLE);
                    bleButton.setVisibility(Button.VISIBLE);
                }
            }
            else {
                thresholdInput.setVisibility(EditText.INVISIBLE);
                bleButton.setVisibility(Button.GONE);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 버튼 클릭 처리
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        try {
            // A failure in any case is only printed, with no toast.
            switch (v.getId()) {

                case R.id.quick_information_setting: {	// 설정
                    Intent i;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        i = new Intent(this, SettingACT.class);
                    }
                    else {
                        i = new Intent(this, SettingACT.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this .startActivity(i);
                    break;
                }

                case R.id.quick_information_info: {		// 도움말
                    Intent share = new Intent(Intent.ACTION_SEND);

                    share.addCategory(Intent.CATEGORY_DEFAULT);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_info_body));
                    share.putExtra(Intent.EXTRA_TITLE, getString(R.string.menu_info_subject));
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, getString(R.string.menu_info_sender)));
                    break;
                }

			    case R.id.quick_information_back:	// 이전
                    finish();
                    break;

				case R.id.save:			// 화면정보저장
					saveSettings();
					break;

				case R.id.set_update_ble:
					// Opens the device scan screen on top of this one, in the same task.
					Intent ble = new Intent(this, BLEDeviceScanACT.class);
					startActivity(ble);
					break;

				case R.id.quick_information_exit:	// 종료
					this.moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                default:
                    break;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * DB 읽기
     */
    public final void loadSettings(){
        try{
            dbHelper				= new DalrenoDbHelper(this);
            accountRecord = new AccountRecord();

            // The empty record made just before is replaced by getSettings. If a later step fails,
            // fields not yet assigned keep their defaults.
            accountRecord			= dbHelper.getSettings();

            language 				= accountRecord.appCode;
            authMethod 				= accountRecord.loginScrYn;
            scope 					= accountRecord.menuChoice;
            vibrationMode 			= accountRecord.introScrYn;
            bleEnabled 				= accountRecord.bleYn;
            threshold 				= accountRecord.rxDbm;

            languageInput			.setText(language);
            // The text fields show the loaded language and threshold as stored, without checking
            // them.
            thresholdInput          .setText(threshold);

            // Spinner positions: vibration N is 0 and any other value is 1. Auth N is 0, Y is 1,
            // and anything else, such as FP, is 2. Scope all is 0, vc is 1, and anything else is
            // 2. BLE N is 0 and anything else is 1.
            if("N".equals(vibrationMode)){
                modeSpinner.setSelection(0);
            }
            else {
                modeSpinner.setSelection(1);
            }

            if("N".equals(authMethod)){
                authSpinner.setSelection(0);
            }
            else if("Y".equals(authMethod)){
                authSpinner.setSelection(1);
            }
            else{
                authSpinner.setSelection(2);
            }

            if("all".equals(scope)) {
                scopeSpinner.setSelection(0);
            }
            else if("vc".equals(scope)) {
                scopeSpinner.setSelection(1);
            }
            else{
                scopeSpinner.setSelection(2);
            }

            if("N".equals(bleEnabled)){
                notifySpinner.setSelection(0);
            }
            else{
                notifySpinner.setSelection(1);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * DB 저장
     */
    public final void saveSettings(){
        try{
            // The fingerprint service is fetched first but is only consulted when authMethod is
            // FP.
            FingerprintManager fpMgr = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            language = languageInput.getText().toString().trim().toLowerCase();
            // Example: " EN " becomes "en"; blank text becomes "kr", which is also written back
            // into the input; "eng" fails the length check below.
            threshold = thresholdInput.getText().toString().trim();

            if(language.length() == 0) {
                languageInput.setText("kr");
                language = "kr";
            }

            // Checks run in order and stop at the first failure, and nothing is saved unless all
            // pass. The threshold must be 50 to 150 inclusive and is parsed from the trimmed
            // text. Text that is not a plain integer throws, which is caught, so nothing is saved.
            if(language.length() != 2) {
                languageInput.requestFocus();
                AppHelper.showToast(this, getString(R.string.dlg_info_language));
            }
            else if((Integer.parseInt(threshold) < 50)||(Integer.parseInt(threshold) > 150)) {
                thresholdInput.requestFocus();
                AppHelper.showToast(this, getString(R.string.dlg_info_threshold));
            }
            else if("FP".equals(authMethod) && (! fpMgr.isHardwareDetected())){
                AppHelper.showToast(this, getString(R.string.dlg_info_fingerprint));
            }
            else{
                dbHelper = new DalrenoDbHelper(this);

                // The settings are inserted only when none exist; otherwise the existing settings
                // are updated with all six values.
                if(dbHelper.countSettings() == 0) {
                    dbHelper        .insertSettings(language, authMethod, scope, vibrationMode, bleEnabled,threshold);
                }
                else {
                    dbHelper        .updateSettings(language, authMethod, scope, vibrationMode, bleEnabled,threshold);
                }

                // 저장한 언어를 로케일로 구성한다.
                applyLocale(AppHelper.localeLanguage(language));

                // The restart is the last step, after the save and the locale change.
                restartApp(this);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 앱 재시작
     */
    public final void restartApp(final Context context){
        try{
            // makeRestartActivityTask targets the launcher activity in a cleared task. If the
            // package has no launch intent, getLaunchIntentForPackage returns null, the chained
            // getComponent throws, and the catch leaves the app running without a restart.
            Intent restartIntent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
            context.startActivity(restartIntent);

            AppUtils.finishAffinity(this);

            // The process ends once the new task is started and this task's activities are
            // finished, so the app continues in a new process.
            System.exit(0);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
