/*
 * Shows the one-time code for a single registered server and can drive Bluetooth LE
 * synchronisation with paired devices. onCreate reads the stored settings into autoSync, rxDbm and
 * phoneNumber, binds the views, then looks up the server record named by the "reg_dt" intent extra
 * to fill serverName, secureKey and cycleTime. onResume and the progress button then call
 * startCountdown, which shows the code and posts a tick message to the UiHandler. When autoSync is
 * "Y", startCountdown also registers devices from the database and starts a scan through the
 * shared BleGattManager instance. updateStatuses and writeStatus send text lines to connected
 * devices, and postUiUpdate asks the main thread to refresh after each step.
 */
package com.dalreno.pam.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.dalreno.common.setting.SettingACT;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import app.AppHelper;
import app.callback.BleLogger;

import app.ble.BleGattManager;

import app.base.BaseACT;

import app.db.AccountRecord;

import app.db.DalrenoDbHelper;

import app.ota.OtaKeyGenerator;

import app.pam.ui.BackPressedRunnable;
import app.pam.ui.ButtonClickListener;
import app.pam.ui.UiHandler;

import handler.TimerHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class PAMCreateACT extends BaseACT implements View.OnClickListener {
	
	/**
	 * Holds this activity; assigned in onCreate.
	 */
	public PAMCreateACT activity;
	public TextView tvServerName;
	public TextView tvCode;
	public Button btnStart;
	public BootstrapProgressBar progressBar;
	public TextView tvStatus;	
	/**
	 * Registration key of the shown server. It stays "" when the launching intent has no "reg_dt"
	 * extra, and it is passed on to the update screen.
	 */
	public String regDt = "";
	public String serverName = "";
	public String secureKey = "";
	/**
	 * Cycle length as text. startCountdown parses it with Long.parseLong and multiplies by 1000,
	 * so it must hold a whole number of seconds or the countdown drops into its catch block.
	 */
	public String cycleTime = "";
	/**
	 * Replaced in onCreate by the stored bleYn setting; only the exact value "Y" turns on
	 * registration and scanning in startCountdown.
	 */
	public String autoSync = "N";
	/**
	 * Replaced in onCreate by the stored setting, then parsed with Integer.parseInt into the RSSI
	 * threshold in registerRecords.
	 */
	public String rxDbm = "90";
	/**
	 * Read from settings in onCreate. writeStatus fills it from the telephony service while it is
	 * still "", and stores any non-empty result.
	 */
	public String phoneNumber = "";
	/**
	 * Set to 1 while startCountdown has an automatic sync request pending, and put back to 0 when
	 * requestSync returns false.
	 */
	public int syncState = 0;
	/**
	 * Wall-clock time in milliseconds taken as the start of the current code cycle; computed in
	 * startCountdown.
	 */
	public long baseTime;
	
	public final static int INITIAL_VALUE = 0;
	
	static {
		// a Handler is created on the thread that loads this class
		new Handler();
	}
	
	/**
	 * Bound to this activity; it carries the MSG_TICK countdown messages that onPause removes and
	 * onResume re-posts.
	 */
	public final UiHandler handler = new UiHandler(this);
	
	/**
	 * registerRecords hands this to BleGattManager as its logger when no scan is running.
	 */
	public final BleLogger msgCallback = new BleLogger(29, this);
	
	/** <pre>
     * Start Synchronize 
     * </pre>
     */
	public final void startSync()
	{
		// Status lines are written first. After a 500 ms pause that blocks the calling thread,
		// every GATT connection is closed, and then a UI refresh is posted.
		try {        
	        updateStatuses();	        
	        Thread.sleep(500);         
	        BleGattManager.getInstance(this).closeAll();
	        postUiUpdate();
	    } catch (Exception e) {
	       e.printStackTrace();
	    }
	}
	
	/** <pre>
	 * Bind View on Initial Launch
	 * </pre>
	 */
	public final void bindViews()
	{
		try {
			Vibrator vb = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			
			final View btnMenu = findViewById(R.id.btn_menu);
			btnMenu.setOnClickListener(new ButtonClickListener(this, 0));
		
			tvServerName = (TextView)findViewById(R.id.tv_server_name);
			tvServerName.setOnClickListener(this);
			
			TextView tvHint = (TextView)findViewById(R.id.tv_hint);
			tvHint.setFocusable(true);
			tvHint.setClickable(false);
			tvHint.setOnClickListener(new ButtonClickListener(this, 1));
			
			tvCode = (TextView)findViewById(R.id.tv_code);
			tvCode.setFocusable(true);
			tvCode.setClickable(false);
			tvCode.setOnClickListener(new ButtonClickListener(this, 2));
			
			progressBar = (BootstrapProgressBar)findViewById(R.id.progressBar1);
			tvStatus = (TextView)findViewById(R.id.tv_status);
			
			Button btnSetting = (Button)findViewById(R.id.btn_setting);
			btnSetting.setOnClickListener(this);
			Button btnSchedule = (Button)findViewById(R.id.btn_schedule);
			btnSchedule.setOnClickListener(this);
			Button btnCancel = (Button)findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(this);
			Button btnExit = (Button)findViewById(R.id.btn_exit);
			btnExit.setOnClickListener(this);
			Button btnUpdate = (Button)findViewById(R.id.btn_update);
			btnUpdate.setOnClickListener(this);
			// Bound to the btn_progress id, so its clicks reach the btn_progress case in onClick.
			btnStart = (Button)findViewById(R.id.btn_progress);
			btnStart.setOnClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/** <pre>
	 * Load Registered Server by Registration Date
	 * </pre>
	 */
	public final void loadRegistration()
	{
		try {
			Intent intent = PAMCreateACT.this.getIntent();
			
			// The extra is optional; without it regDt keeps its current value for the lookup
			// below.
			if(intent.getStringExtra("reg_dt") != null)
				regDt = intent.getStringExtra("reg_dt").trim();
			
			dbHelper = new DalrenoDbHelper(PAMCreateACT.this);
			accountRecord = new AccountRecord();
			// If the lookup throws or returns null, the catch leaves serverName, secureKey and
			// cycleTime unchanged. On first load they are "", so onResume then finishes the
			// activity.
			accountRecord = dbHelper.getServerByRegDt(regDt);
			
			serverName = accountRecord.serverName;
			secureKey = accountRecord.secureKey;
			cycleTime = accountRecord.cycleTime;
			
			// Shown in brackets, e.g. "[ Office ]".
			tvServerName.setText("[ " + serverName + " ]");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/** <pre>
     * Start Count Down From OTP Code Created at Now
     * </pre>
     */
	public final void startCountdown()
	{
		try {
			// Cleared first so that a failed generation below leaves the field empty rather than
			// showing a stale code.
			tvCode.setText("");
			
			// periodTime is the milliseconds left in the current cycle minus a 200 ms margin, and
			// baseTime is now minus the time already elapsed. Example: cycleTime "30" with 12
			// seconds remaining gives periodTime 11800 and cycleValue 30000, so baseTime = now −
			// 18200.
			long periodTime = (OtaKeyGenerator.getRemainSeconds(cycleTime) * 1000L) - 200L;
			long cycleValue = Long.parseLong(cycleTime) * 1000L;
			long curTime = new Date().getTime();
			
			baseTime = curTime - (cycleValue - periodTime);
			
			String code = OtaKeyGenerator.generateCode(secureKey, cycleTime);
			
			// Splits the code after its third character, so "123456" becomes "123 456". A code
			// shorter than six characters throws here, and the catch shows the failure toast.
			code = code.substring(0, 3) + " " + code.substring(3, 6);
			tvCode.setText(code);
			
			// countdown tick message
	        handler.sendEmptyMessageDelayed(UiHandler.MSG_TICK, TimerHandler.TICK_MS);	        
	        
	        // With autoSync "Y", devices are registered before requestSync starts the scan.
	        // syncState goes to 1 and falls back to 0 if no scan was started.
	        if("Y".equals(autoSync)) 
	        {
				registerRecords();	
				syncState = 1;
				
				if(!requestSync(Boolean.FALSE)) syncState = 0;
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
			// Reached on any failure above, including a non-numeric cycleTime.
			AppHelper.showToast(this, getString(R.string.toast_otp_fail));
		}
	}
	
	/** <pre>
     * Write Out Status to Connected BLE Devices
     * </pre>
     */
	public final void updateStatuses()
	{
		try {
			// Each connected device name is matched against the part of each account's serverName
			// before the first "/", and an "<OUT>" line is written to that device for the first
			// matching account.
			ArrayList<String> connectNames = BleGattManager.getInstance(this).getDeviceNames();
			ArrayList<AccountRecord> records = new DalrenoDbHelper(this).getAllAccounts();
			
			for(String name : connectNames)
			{
				// A refresh is posted for every connected name, whether or not an account matches.
				postUiUpdate();
				
				for(int rowId=0; rowId < records.size(); rowId++)
				{
					// Example: serverName "Gate/North" splits into ["Gate","North"], so device
					// "Gate" receives "<OUT> North". "Gate" alone or "Gate/North/2" sends a plain
					// "<OUT>".
					String[] server = records.get(rowId).serverName.split("/");
					
					if(name.equals(server[0].trim())) {
						
						if(server.length == 2) 
							BleGattManager.getInstance(this).writeToDevice(name, "<OUT> " + server[1].trim());
						else BleGattManager.getInstance(this).writeToDevice(name, "<OUT>");
						
						postUiUpdate();						
						// Stops at the first matching account, so a device gets at most one line
						// per call.
						break;						
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/** <pre>
     * Write OTP Codes of All Accounts to a BLE Device
     * </pre>
     */
	public final void writeStatus(final String address)
	{
		try {
			String name = "", status = "";
			
			// Every account produces one line, written to the device at address, and a refresh is
			// posted after each write.
			ArrayList<AccountRecord> records = new DalrenoDbHelper(PAMCreateACT.this).getAllAccounts();			
			postUiUpdate();
			
			for(int initIdx=0; initIdx < records.size(); initIdx++)
			{
				AccountRecord record = records.get(initIdx);
				
				// Accounts with loginId "PAM" get a code from their own key and cycle, followed by
				// the server name parts separated by spaces. For example, serverName "Gate/North"
				// gives "<code> Gate North".
				if("PAM".equals(record.loginId)) 
				{
					status = OtaKeyGenerator.generateCode(record.secureKey, record.cycleTime);
					String[] server = record.serverName.split("/");
					
					if(server.length==2) name = status + " " + server[0].trim() + " " + server[1].trim();
					else name = status + " " + server[0].trim();
				}
					
				else {
					// Other accounts need the phone number. It is looked up only while phoneNumber
					// is "", so once found it serves later records and later calls.
					if("".equals(phoneNumber))
					{
						TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A null line number becomes "". In that case nothing is stored, and the
						// lookup repeats for the next such record.
						phoneNumber = Objects.toString(phoneMgr.getLine1Number(), "");
						
						if(phoneNumber.length() > 0)
						{
							dbHelper = new DalrenoDbHelper(this);
							dbHelper.updatePhoneNo(phoneNumber);
						}
					}
					
					// The line is the created key, the full serverName and the loginId, separated
					// by spaces.
					status = OtaKeyGenerator.createKey(record.loginId, phoneNumber, record.cycleTime);
					name = status + " " + record.serverName + " " + record.loginId;
				}
				
				BleGattManager.getInstance(this).writeToDevice(address, name);
				postUiUpdate();			
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/** <pre>
     * Register All BLE DEvices
     * </pre>
     */
	public final void registerRecords()
	{		
		try {
			// startCountdown calls this before requestSync, so the shared manager holds the
			// database's devices when the scan starts.
			BleGattManager manager = BleGattManager.getInstance(this);
			// The logger is swapped only when no scan is running; a running scan keeps its current
			// logger.
			if(!manager.scanning) manager.logger = msgCallback;
			
			// Uses the dbHelper field, so onCreate or loadRegistration must have set it first.
			ArrayList<String> serverNames = dbHelper.getDeviceServerNames();
			ArrayList<AccountRecord> records;
			
			for(int namIdx=0, namSize=serverNames.size(); namIdx < namSize; namIdx++) {
					
				records = dbHelper.getDeviceInfos(serverNames.get(namIdx));
					
				for(int recIdx=0, recSize=records.size(); recIdx < recSize; recIdx++) {
					
					// Embedded devices are added with an empty address and the flag true; the
					// others use their stored deviceAddr and false.
					if("Y".equals(records.get(recIdx).isEmbed)) 
						BleGattManager.getInstance(this).addDevice(serverNames.get(namIdx),"",true);
					else BleGattManager.getInstance(this).addDevice(serverNames.get(namIdx), records.get(recIdx).deviceAddr,false);
				}					
			}
			
			// pendingName and the threshold are set only when at least one server name exists. A
			// non-numeric rxDbm throws at parseInt after pendingName is already set, and the catch
			// logs the error.
			if(serverNames.size() > 0) {
				BleGattManager.getInstance(this).pendingName = "DalreNo";
				BleGattManager.rssiThreshold = Integer.parseInt(rxDbm);
			} 
			
		} catch(Exception e) {
			e.printStackTrace();		
		}
	}
	
	/** <pre>
     * Send UI Update Message to the Main Thread Handler
     * </pre>
     */
	public final void postUiUpdate()
	{	
		try {
			// Bound to the main looper, so MSG_CONNECTED is handled on the main thread whichever
			// thread calls this.
			UiHandler guiHandler = new UiHandler(this, Looper.getMainLooper());
			guiHandler.sendEmptyMessage(UiHandler.MSG_CONNECTED);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/** <pre>
     * Request Synchronize
     * </pre>
     */
	public final boolean requestSync(final Boolean isAuto)
    {
		// Stays false when startScan throws; startCountdown reads false as no sync started.
		boolean isRequest = false;		
		
		try {
			isRequest = BleGattManager.getInstance(this).startScan(isAuto);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isRequest;
    }
	
	@Override
    public final void onBackPressed() 
    {
    	try {
    		// BackPressedRunnable runs 500 ms later on the calling thread's looper; the default
    		// back handling is not invoked here.
    		new Handler().postDelayed(new BackPressedRunnable(this), 500);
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
				case R.id.btn_update :
					// Passes the current record's four values to the edit screen. finish then
					// removes this screen from the back stack.
					intent = new Intent(this, PAMUpdateACT.class);
					intent.putExtra("reg_dt", regDt);	
					intent.putExtra("server_name", serverName);
					intent.putExtra("secure_key", secureKey);
					intent.putExtra("cycle_time", cycleTime);
					startActivity(intent);
					finish();
					break;
					
				case R.id.btn_cancel :
					finish();
					break;
					
				case R.id.btn_exit :
					// The task is sent to the back and finished, and then killProcess ends the
					// process, so the break is not reached.
					moveTaskToBack(true);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;				
					
				case R.id.btn_setting :	
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent = new Intent(this, SettingACT.class);						
					else intent = new Intent(this, SettingACT.class);
					// FLAG_ACTIVITY_NEW_DOCUMENT opens the settings screen as its own document
					// task.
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
					
				case R.id.btn_progress :
					// Same sequence as onResume: count the connections, refresh, then either
					// finish when the key or cycle is empty or restart the countdown.
					BleGattManager.getInstance(this).countConnected();
					
					postUiUpdate();
					if ("".equals(secureKey) || "".equals(cycleTime)) finish();
					else startCountdown();
					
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
		final Handler handler = new Handler();
		
    	try {
    		super.onCreate(savedInstanceState);    	
    		setContentView(R.layout.activity_pam_create);
    	
    		dbHelper = new DalrenoDbHelper(this);
    		accountRecord = new AccountRecord();
    		// Settings are read first so that autoSync, rxDbm and phoneNumber hold stored
    		// values before any countdown or registration.
    		accountRecord = dbHelper.getSettings();
    		
    		activity = this;
    		// If getSettings returns null or throws, the catch skips bindViews and
    		// loadRegistration, so the view fields stay null.
    		autoSync = accountRecord.bleYn;
    		rxDbm = accountRecord.rxDbm;
    		phoneNumber = accountRecord.phoneNo;
    		
    		// bindViews must run before loadRegistration, which writes into tvServerName.
    		bindViews();
    		loadRegistration();    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    public final void onPause()
    {
    	try {
    		super.onPause();
    		// Removes pending countdown ticks while the screen is not in the foreground.
    		handler.removeMessages(UiHandler.MSG_TICK);	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override	
    public final void onResume() 
    {
    	try {
    		super.onResume();
    		// Re-posts the tick removed in onPause, then runs the same checks as the progress
    		// button.
    		handler.sendEmptyMessageDelayed(UiHandler.MSG_TICK, TimerHandler.TICK_MS);
    		
    		BleGattManager.getInstance(this).countConnected();
			
			postUiUpdate();
			
			// An empty key or cycle, for example when loadRegistration found no record, closes the
			// screen.
			if ("".equals(secureKey) || "".equals(cycleTime)) finish();
			else startCountdown();
    		    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

}
