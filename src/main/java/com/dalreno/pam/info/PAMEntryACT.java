/*
 * Collects a server name, a 32-character key and a cycle time, and stores a new server record
 * unless one with the same three values exists. bindViews wires the inputs and buttons to onClick.
 * The insert button checks the fields in order, focusing the first one that fails and showing a
 * toast, and finishes the activity after a successful insert. The other buttons cancel, end the
 * process, open settings or share text.
 */
package com.dalreno.pam.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalreno.R;
import com.dalreno.common.setting.SettingACT;

import app.AppHelper;
import app.base.BaseACT;

import app.db.AccountRecord;

import app.db.DalrenoDbHelper;

import app.ui.input.ViewClickAction;

public class PAMEntryACT extends BaseACT implements View.OnClickListener {
	
	/**
	 * Read in onClick; the values are trimmed before they are compared and stored.
	 */
	public EditText etServerName;
	public EditText etSecureKey;
	public EditText etCycleTime;
	
	public final static int INITIAL_VALUE = 0;
	
	/** <pre>
	 * Bind View on Initial Launch
	 * </pre>
	 */
	public final void bindViews()
	{
		try {
			Vibrator vb = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			
			View btnMenu = findViewById(R.id.btn_menu);
			// The menu button gets its own listener with code 10 instead of onClick.
			btnMenu.setOnClickListener(new ViewClickAction(10, this));
			
			etServerName = (EditText)findViewById(R.id.et_server_name);
			etServerName.setOnClickListener(this);
			
			etSecureKey = (EditText)findViewById(R.id.et_secure_key);
			etSecureKey.setOnClickListener(this);
			
			etCycleTime = (EditText)findViewById(R.id.et_cycle_time);
			etCycleTime.setOnClickListener(this);
						
			Button btnSetting = (Button)findViewById(R.id.btn_setting);
			btnSetting.setOnClickListener(this);
			Button btnSchedule = (Button)findViewById(R.id.btn_schedule);
			btnSchedule.setOnClickListener(this);
			Button btnCancel = (Button)findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(this);
			Button btnExit = (Button)findViewById(R.id.btn_exit);
			btnExit.setOnClickListener(this);
			Button btnInsert = (Button)findViewById(R.id.btn_insert);
			btnInsert.setOnClickListener(this);						
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	
	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v)
	{
		try {
			Intent intent = null;			
			
			switch(v.getId())
			{
				case R.id.btn_insert :
					
					// Checks stop at the first failing field, so each press shows at most one
					// toast.
					if (etServerName.getText().toString().length() < 1) {
						
						etServerName.requestFocus();
						AppHelper.showToast(this, getString(R.string.toast_input_name));
						
					} else if (etSecureKey.getText().toString().trim().length() != 32) {
						
						// Length is counted on the trimmed key, the one that is stored.
						etSecureKey.requestFocus();
						AppHelper.showToast(this, getString(R.string.toast_short_key));
						
					} else if (etCycleTime.getText().toString().length() < 1 
							   || Integer.parseInt(etCycleTime.getText().toString()) < 3) {
						
						// Reached for an empty cycle or one below 3: "2" is rejected and "30"
						// passes. Text that is not an integer throws NumberFormatException in the
						// check instead, which the outer catch logs with no toast.
						etCycleTime.requestFocus();
						AppHelper.showToast(this, getString(R.string.toast_zero_time));
						
					} else {
						dbHelper = new DalrenoDbHelper(this);
						accountRecord = new AccountRecord();
						
						// single quotes are doubled so the input stays inside the SQL literals
						String where = "WHERE SERVER_NAME = '" 
										 + etServerName.getText().toString().trim().replace("'", "''")
										 + "' AND SECURE_KEY = '" 
										 + etSecureKey.getText().toString().trim().replace("'", "''")
										 + "' AND CYCLE_TIME = '" 
										 + etCycleTime.getText().toString().trim().replace("'", "''") 
										 + "'";
						
						// Counts records equal in all three values, so a name reused with a
						// different key or cycle is still inserted.
						int rowCnt = dbHelper.countServers(where);
						
						if(rowCnt == 0)
						{						
							// A fresh timestamp becomes regDt, the key PAMCreateACT uses to look
							// the record up.
							accountRecord.regDt = AppHelper.timestamp();					
							accountRecord.serverName = etServerName.getText().toString().trim();
							accountRecord.secureKey = etSecureKey.getText().toString().trim();
							accountRecord.cycleTime = etCycleTime.getText().toString().trim();
							dbHelper.insertServer(accountRecord);						
							// The form closes only after the insert; on a duplicate it stays open
							// with focus on the name.
							finish();						
						} else {
							etServerName.requestFocus();
					    	AppHelper.showToast(this, getString(R.string.toast_same_name));
						}						
					}					
					break;
					
				case R.id.btn_cancel :
					finish();
					break;
					
				case R.id.btn_exit :
					moveTaskToBack(true);
					// The process is killed right after finishing, so nothing after killProcess
					// runs.
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;				
					
				case R.id.btn_setting :
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent = new Intent(this, SettingACT.class);						
					else intent = new Intent(this, SettingACT.class);
					// Settings open as their own document task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);	
					startActivity(intent);					
					break;
					
				case R.id.btn_schedule :
					intent = new Intent(android.content.Intent.ACTION_SEND);  
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.galaxy_link_text));
					intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.galaxy_link_title));
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, getString(R.string.submenu_send)));
					break;
					
				default:
					break;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public final void onCreate(final Bundle savedInstanceState) 
    {
    	try {
    		super.onCreate(savedInstanceState);    	
    		setContentView(R.layout.activity_pam_entry);
    	
    		dbHelper = new DalrenoDbHelper(this);
    		dbHelper.countServers("");
    		
    		// Runs after setContentView, because findViewById needs the inflated layout.
    		bindViews();
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
