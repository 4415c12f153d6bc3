/*
 * Edits or deletes one stored server record, identified by the regDt passed in the "reg_dt" extra.
 * onCreate inflates the layout and prepares the three inputs. bindViews then attaches the click
 * handlers, and readIntentExtras fills the inputs from the "server_name", "secure_key" and
 * "cycle_time" extras. The update button applies the same checks as the entry screen, then
 * rewrites the record under its existing regDt unless a different record already holds the same
 * three values. The delete button asks for confirmation in a dialog whose listeners receive the
 * activity and a code.
 */
package com.dalreno.pam.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import app.setting.ui.ConstantRefListener;
import app.setting.ui.DialogActionListener;

import app.ui.input.ViewClickAction;

public class PAMUpdateACT extends BaseACT implements View.OnClickListener {
	
	/**
	 * Set to this just before the delete dialog is built, and passed to its positive-button
	 * listener.
	 */
	public PAMUpdateACT self;
	public EditText etServerName;
	public EditText etSecureKey;
	public EditText etCycleTime;
	/**
	 * Identifies the record being edited; stays "" if the intent lacks "reg_dt".
	 */
	public String regDt = "";
	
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
			// The menu button gets its own listener with code 11 instead of onClick.
			btnMenu.setOnClickListener(new ViewClickAction(11, this));
			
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
			Button btnDelete = (Button)findViewById(R.id.btn_delete);
			btnDelete.setOnClickListener(this);
			Button btnUpdate = (Button)findViewById(R.id.btn_update);
			btnUpdate.setOnClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** <pre>
	 * Read Intent Extras
	 * </pre>
	 */
	public final void readIntentExtras()
	{
		try {
			Intent intent = PAMUpdateACT.this.getIntent();
			
			// Each extra is optional. A missing one leaves its input with the layout's content;
			// present values are trimmed before display.
			if(intent.getStringExtra("reg_dt") != null)
				regDt = intent.getStringExtra("reg_dt").trim();
			
			String serverName, secureKey, cycleTime;			
			
			if (intent.getStringExtra("server_name") != null) {
                serverName = intent.getStringExtra("server_name").trim();
                etServerName.setText(serverName);
            }
			
            if (intent.getStringExtra("secure_key") != null) {
                secureKey = intent.getStringExtra("secure_key").trim();
                etSecureKey.setText(secureKey);
            }
            
            if (intent.getStringExtra("cycle_time") != null) {
                cycleTime = intent.getStringExtra("cycle_time").trim();                
                etCycleTime.setText(cycleTime);
            }
            
		} catch(Exception e) {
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
				case R.id.btn_update :
					// Same order of checks as the entry screen: name, then a key of exactly 32
					// characters, then a cycle of at least 3. The first failure gets focus and a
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
						
						// An empty cycle or one below 3 lands here. Non-integer text throws inside
						// the check instead, and the outer catch logs it with no toast.
						etCycleTime.requestFocus();
						AppHelper.showToast(this, getString(R.string.toast_zero_time));
						
					} else {
						dbHelper = new DalrenoDbHelper(this);
						accountRecord = new AccountRecord();
						
						// single quotes are doubled so the input stays inside the SQL literals
						String where = "WHERE REG_DT != '" + regDt.replace("'", "''")
										 + "' AND SERVER_NAME = '" 
										 + etServerName.getText().toString().trim().replace("'", "''")
										 + "' AND SECURE_KEY = '" 
										 + etSecureKey.getText().toString().trim().replace("'", "''")
										 + "' AND CYCLE_TIME = '" 
										 + etCycleTime.getText().toString().trim().replace("'", "''") 
										 + "'";
						
						// REG_DT != regDt leaves the edited record out of the count, so saving it
						// with unchanged values is not reported as a duplicate. Only another
						// record with the same three values blocks the update.
						int rowCnt = dbHelper.countServers(where);
						
						if(rowCnt == 0)
						{
							// The record keeps the original regDt from the intent rather than a
							// new timestamp.
							accountRecord.regDt = regDt;						
							accountRecord.serverName = etServerName.getText().toString().trim();
							accountRecord.secureKey = etSecureKey.getText().toString().trim();
							accountRecord.cycleTime = etCycleTime.getText().toString().trim();
							dbHelper.updateServer(accountRecord);					
							// The form closes only after updateServer; on a duplicate it stays
							// open.
							finish();
						} else {
							etServerName.requestFocus();
					    	AppHelper.showToast(this, getString(R.string.toast_same_name));
						}						
					}					
					break;
					
				case R.id.btn_delete :
					// The positive-button listener needs the activity, so self is assigned before
					// the dialog is built.
					self = this;
					AlertDialog.Builder resetBuilder = new AlertDialog.Builder(this);
			        resetBuilder.setTitle(this.getString(R.string.menu_delete_server));
			        resetBuilder.setMessage(this.getString(R.string.user_alert_del_server));
			        // "Yes" runs DialogActionListener with this activity and code 4, and "No" runs
			        // ConstantRefListener with the same code. This method itself only shows the
			        // dialog.
			        resetBuilder.setPositiveButton("Yes",	new DialogActionListener(self, 4));
			        resetBuilder.setNegativeButton("No", new ConstantRefListener(4));			 
			        resetBuilder.create().show();
					break;
					
				case R.id.btn_cancel :
					finish();
					break;
					
				case R.id.btn_exit :
					moveTaskToBack(true);
					finish();
					// The process is killed right after finishing, so the break is not reached.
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
					// Opens a share chooser with plain text and a title taken from string
					// resources.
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
    		setContentView(R.layout.activity_pam_update);
    		
    		// Each input is made focusable and set not clickable here. bindViews then looks the
    		// same views up again and attaches onClick, which has no case for them.
    		etServerName = (EditText)findViewById(R.id.et_server_name);
			etServerName.setFocusable(true);
			etServerName.setClickable(false);
			
			etSecureKey = (EditText)findViewById(R.id.et_secure_key);
			etSecureKey.setFocusable(true);
			etSecureKey.setClickable(false);
			
			etCycleTime = (EditText)findViewById(R.id.et_cycle_time);
			etCycleTime.setFocusable(true);
			etCycleTime.setClickable(false);
    		
    		bindViews();
    		// Runs last because it writes into the EditText fields, which must already be bound.
    		readIntentExtras();    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
