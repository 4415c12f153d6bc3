/*
 * Takes a phone number and routes the user by the phone number already stored in settings. With
 * none stored it opens VerifyACT, passing the number and a key from OtaKeyGenerator. Otherwise it
 * shows a notice and opens BiometricActivity three seconds later. onCreate binds the input, then
 * setupViews wires the logo, the input and the menu buttons to this screen. The shared menu
 * buttons open settings, share the help text, go back or end the process.
 */
package com.dalreno.common.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalreno.R;

import app.AppHelper;
import app.ui.input.ViewClickAction;

import app.base.BaseACT;

import com.dalreno.common.intro.BiometricActivity;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import app.ota.OtaKeyGenerator;

/**
 * 사용자 정보 메뉴
 */
public class IdentifyACT extends BaseACT implements View.OnClickListener {

    public final static int initialValue = 0;

    /**
     * The number is read at the moment Next is pressed, and the same trimmed text is both checked
     * and sent on.
     */
    public EditText 					phoneInput;

    /**
     * 액티비티 생성
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // 액티비티 생성
            setContentView(R.layout.activity_identification);

            // EditText 전화번호 입력 받음: 인증 ID
            phoneInput = findViewById(R.id.identification_id);
            phoneInput.setFocusable(true);
            phoneInput.setClickable(false);

            // 액션 버튼 처리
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
            logo_main.setOnClickListener(new ViewClickAction(4, this));	// 액션 버튼 처리

            // EditText 전화번호 입력 받음: 인증 ID
            phoneInput 			= findViewById(R.id.identification_id);
            // Taps on the input reach onClick, but no case matches its id, so they do nothing
            // there.
            phoneInput.setOnClickListener(this);

            // 사용자 메뉴: 설정, 정보, 이전, 종료
            Button settingButton = findViewById(R.id.quick_information_setting);
            Button infoButton 	= findViewById(R.id.quick_information_info);
            Button backButton 	= findViewById(R.id.quick_information_back);
            Button exitButton 	= findViewById(R.id.quick_information_exit);

            Button nextButton 	= findViewById(R.id.identification_next);	// 다음: 액션 버튼 핸들러

            settingButton.setOnClickListener(this);
            infoButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);

            nextButton.setOnClickListener(this);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
			switch (view.getId()) {

				case R.id.identification_next:    // 다음

					// Length is checked on the number as it is sent on, without surrounding spaces.
					if (phoneInput.getText().toString().trim().length() < 8) {
						// Example: " 1234567 " trims to 7 characters and is rejected here, while
						// "1234 5678" keeps its inner space and passes with 9.
						phoneInput.requestFocus();
						AppHelper.showToast(this, getString(R.string.dlg_info_ph_length));
					}
					else {

						dbHelper = new DalrenoDbHelper(this);
						accountRecord = new AccountRecord();

						// Only the stored phone number is used; the empty AccountRecord made just
						// before is replaced at once.
						accountRecord = dbHelper.getSettings();
						String oldPhone = accountRecord.phoneNo;

                        Intent intent;
						// Only an exactly empty stored number counts as none. A null number takes
						// the else branch to the biometric screen.
						if("".equals(oldPhone)) {
							String phone = phoneInput.getText().toString().trim();
							String otaKey = OtaKeyGenerator.createKey(phone,phone,"60");
							intent = new Intent(this, VerifyACT.class); // 본인확인 그룹 액티비티 호출
							// Both extras are built from the same trimmed text that passed the
							// length check.
							intent.putExtra("phone_no", phone);
							intent.putExtra("ota_key", otaKey);
						}
						else {

							AppHelper.showToast(this, getString(R.string.dlg_info_ph_1));

							intent = new Intent(this, BiometricActivity.class);
							// The next screen opens 3 seconds later, so the notice can be read,
							// without holding the UI thread.
							phoneInput.postDelayed(() -> { startActivity(intent); finish(); }, 3000);
							// break hands the start and finish to the delayed task instead of the
							// lines below, so they run once, 3000 ms later.
							break;
						}
						startActivity(intent);    // 화면이동
						finish();                 // 값 넘기자마자 이동할 것이므로, 액티비티 끝
					}
					break;

                case R.id.quick_information_setting: {	// 설정

                    Intent i;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        i = new Intent(this, SettingACT.class);
                    }
                    else {
                        i = new Intent(this, SettingACT.class);
                    }
                    // Opens the settings screen as a separate document task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this.startActivity(i);
                    break;
                }

                case R.id.quick_information_info:		// 도움말
                    Intent share = new Intent(Intent.ACTION_SEND);

                    share.addCategory(Intent.CATEGORY_DEFAULT);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_info_body));
                    share.putExtra(Intent.EXTRA_TITLE, getString(R.string.menu_info_subject));
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, getString(R.string.menu_info_sender)));
                    break;

                case R.id.quick_information_back:        // 이전
                    finish();
                    break;

                case R.id.quick_information_exit:	    // 종료
                    moveTaskToBack(true);
                    finish();
                    // The task goes to the background, the screen finishes, then the process is
                    // killed.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure in any case is printed and also shown as a toast of the exception text.
            AppHelper.showToast(this, ex.toString());
        }
    }
}
