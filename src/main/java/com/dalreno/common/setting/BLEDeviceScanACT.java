/*
 * Shows a checklist of devices for the current user key, runs a BLE scan alongside it, and saves
 * every listed device against that key as selected or not. onCreate builds the spinner and list
 * adapters, asks for Bluetooth to be turned on, and asks for permissions. It attaches this
 * screen's scanCallback to the singleton scanner only when the scanner is idle, and it sets the
 * scanner's name filter. refreshDeviceList clears the list, reloads the stored rows for a key and
 * restarts the scan. The save button rewrites that key's stored rows from the list's check marks,
 * and onDestroy stops the scan only if the scanner's listener is still this screen's.
 */
package com.dalreno.common.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalreno.R;

import app.AppHelper;
import app.AppConstants;

import app.base.BaseACT;

import app.ble.BleScanner;

import app.callback.BleLogger;

import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import compat.PermissionUtils;

import app.setting.ui.BlueTextAdapter;
import app.setting.ui.ConstantRefListener;
import app.setting.ui.DeviceItem;
import app.setting.ui.DeviceItemClickListener;
import app.setting.ui.DialogActionListener;

import widget.SpinnerSelectAction;

import java.util.ArrayList;

public class BLEDeviceScanACT extends BaseACT implements View.OnClickListener {

    /**
     * Starting value of scanFlag. findDevicePosition treats any scanFlag above it as a request for
     * the first row, whatever its name.
     */
    public final static int initialValue = 0;

    public BLEDeviceScanACT 			self;

    /**
     * Key whose devices are loaded, scanned for and saved. While it is empty, refreshDeviceList
     * only clears the list and stops the scan, and the save loop writes rows under the empty key.
     */
    public String						userKey = "";
    public int 						scanFlag = initialValue;

    /**
     * Server names read from the database in onCreate and shown by the spinner through
     * spinnerAdapter. The list is replaced before the adapter is built on it, so the adapter holds
     * the loaded list.
     */
    public ArrayList<String> 			settingList	= new ArrayList<>();
    public ArrayAdapter<String>		spinnerAdapter = null;

    public Spinner						spinner;
    public ListView					deviceList;

    /**
     * Backing list of deviceAdapter. refreshDeviceList and loadAccountInfo change it in place and
     * then call notifyDataSetChanged, which is why the field is final and never reassigned.
     */
    public final ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    public BlueTextAdapter 			deviceAdapter = null;

    /**
     * Created once per screen and handed to the singleton scanner. onDestroy compares the
     * scanner's logger to this exact object to decide whether the running scan belongs to this
     * screen.
     */
    public final BleLogger 			scanCallback = new BleLogger(27, this);

    // Creation
    //------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Handler initialization = new Handler();

        try {
            self 			= this;

            // Both adapters are built before setContentView and attached further down, once their
            // views have been found.
            dbHelper 			= new DalrenoDbHelper(this);
            settingList = dbHelper.getServerNames();
            spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, settingList);

            deviceAdapter = new BlueTextAdapter(this, android.R.layout.simple_list_item_checked, deviceItems);

            setContentView(R.layout.activity_bledevice_scan);

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            Button settingButton 		= findViewById(R.id.quick_information_setting);
            Button infoButton 			= findViewById(R.id.quick_information_info);
            Button backButton 			= findViewById(R.id.quick_information_back);
            Button exitButton 			= findViewById(R.id.quick_information_exit);

            settingButton.setOnClickListener(this);
            infoButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);

            spinner 			= findViewById(R.id.quick_ble_spinner);			// BLE 사용자
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new SpinnerSelectAction(2, this));

            deviceList = findViewById(R.id.ble_list);	// BLE 설정
            Button refreshButton = findViewById(R.id.ble_refresh);
            Button updateButton = findViewById(R.id.save);
            Button deleteButton = findViewById(R.id.ble_all_delete);
            Button cancelButton	= findViewById(R.id.ble_cancel);

            // ListView
            deviceList	.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            deviceList	.setOnItemClickListener(new DeviceItemClickListener(this));

            refreshButton.setOnClickListener(this);
            updateButton .setOnClickListener(this);
            deleteButton .setOnClickListener(this);
            cancelButton .setOnClickListener(this);

            deviceList	 .setAdapter(deviceAdapter);

            requestWirelessNet();					// 와이어리스 네트워크 확인 - 블루투스 ON/OFF

            requestBluetoothLocation();				// 블루투스 위치, 권한 요청 1

            BleScanner 					bleScanner 		= BleScanner.getInstance(this);

            // If another screen's scan is already running, its listener is kept. onDestroy then
            // also leaves that scan alone, because the logger is not this screen's.
            if (!bleScanner.scanning) {
                bleScanner.logger = scanCallback;	// 블루투스 스캔 리스너 초기화 2
            }
            // Set on every creation, whichever listener ends up attached.
            BleScanner.getInstance(this).name = "DalreNo"; // 장비 이름 접두어로 한정

            // userKey is still empty at this point, so this call only clears the list and its
            // checks and stops any scan.
            refreshDeviceList(userKey);
        }
        catch(Exception ex){
            // A failure part way through leaves the screen set up only as far as it got; the
            // activity still opens.
            ex.printStackTrace();
        }
    }

    /**
     * The scanner outlives this screen: its scan stops and its listener is let go here, so the
     * scanner does not keep this activity and the next screen sets its own listener.
     */
    @Override
    public final void onDestroy() {
        try {
            BleScanner bleScanner = BleScanner.getInstance(this);
            if (bleScanner.logger == scanCallback) {
                bleScanner.stopScan();
                bleScanner.logger = null;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // super.onDestroy runs last, after the scanner is detached, and it runs even if that step
        // throws.
        super.onDestroy();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
            // An exception from any case is printed and also shown to the user as a toast of the
            // exception text.
            switch (view.getId()) {

                case R.id.ble_all_delete: {	// 전체삭제
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dlg_title_confirm));
                    builder.setMessage(getString(R.string.dlg_info_ble_delete));
                    // Nothing is deleted here; the Yes listener gets this screen and 0, and the No
                    // listener gets 0.
                    builder.setPositiveButton("Yes", new DialogActionListener(this, 0));
                    builder.setNegativeButton("No", new ConstantRefListener(0));
                    builder.create().show();
                    break;
                }

                case R.id.save: { // 정보저장
                    BleScanner bleScanner = BleScanner.getInstance(this);
                    // The scan is stopped before the checked rows are read and saved.
                    bleScanner.stopScan();

                    Thread.sleep(100);

                    // This array can hold positions whose check was set to false, so only entries
                    // with a true value are collected.
                    SparseBooleanArray checked = deviceList.getCheckedItemPositions();
                    ArrayList<String> checkedItems = new ArrayList<>();

                    for(int i=0; i<checked.size(); i++){
                        if(checked.valueAt(i)){
                            DeviceItem deviceItem = (DeviceItem)deviceList.getItemAtPosition(checked.keyAt(i));
                            // Checks are turned into names so that the save loop can match rows by
                            // name. Two rows with the same name are saved alike if either one is
                            // checked.
                            checkedItems.add(deviceItem.name);
                        }
                    }

                    // 1. Database 저장
                    dbHelper        = new DalrenoDbHelper(this);
                    // Stored rows for this key are deleted first, then every row now in the list
                    // is written back with Y when checked and N otherwise. Example: rows A, B and
                    // C with only B checked give A=N, B=Y, C=N. Previously stored devices that are
                    // no longer listed are not written back.
                    dbHelper        .deleteDeviceInfo(userKey);

                    int itemCount = deviceList.getCount();
                    for(int i = 0; i < itemCount; i++){
                        DeviceItem deviceItem = (DeviceItem)deviceList.getItemAtPosition(i);

                        if(checkedItems.contains(deviceItem.name)){
                            dbHelper        .replaceDeviceInfo(userKey, deviceItem.name, "Y");
                        }
                        else{
                            dbHelper        .replaceDeviceInfo(userKey, deviceItem.name, "N");
                        }
                    }

                    // An empty list still runs the delete above; it just shows no toast.
                    if(itemCount > 0) {
                        AppHelper.showToast(this, getString(R.string.dlg_info_ble_info));
                    }
                    break;
                }

                case R.id.ble_cancel:
                case R.id.quick_information_back:		// 이전
                    // Cancel and back both just close this screen.
                    finish();
                    break;

                case R.id.ble_refresh:	// 장치 새로고침
                    refreshDeviceList(userKey);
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

                case R.id.quick_information_info: {		// 도움말
                    Intent share = new Intent(Intent.ACTION_SEND);

                    share.addCategory(Intent.CATEGORY_DEFAULT);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_info_body));
                    share.putExtra(Intent.EXTRA_TITLE, getString(R.string.menu_info_subject));
                    share.setType("text/plain");
                    // The help text goes out as a plain-text share through the system chooser,
                    // with the title and body taken from string resources.
                    startActivity(Intent.createChooser(share, getString(R.string.menu_info_sender)));
                    break;
                }

                case R.id.quick_information_exit:	// 종료
                    // Exit order: the task goes to the background, this screen is finished, then
                    // the process is killed, so nothing after killProcess runs.
                    moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppHelper.showToast(this, ex.toString());
        }
    }

    /**
     * 블루투스 위치, 권한 요청 1
     */
    public final void requestBluetoothLocation(){
        try{
            // Android 12(API 31) 미만은 위치 권한만 요청
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                AppConstants.requestPermissions(this,
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                        3055
                );
            }
            else {
                // From API 31, fine location, the older Bluetooth permissions and the scan,
                // connect and advertise permissions all go in one request, under the same code
                // 3055 as the branch above.
                AppConstants.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                }, 3055);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 블루투스 Enable
     */
    public final void requestWirelessNet(){
        try{
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable prompt starts only when BLUETOOTH_CONNECT reads as granted. onCreate
            // calls this before requestBluetoothLocation, so only a grant that was already in
            // place lets the prompt appear.
            if (PermissionUtils.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // 3054 is the request code that comes back with the result of the enable prompt.
            startActivityForResult(intent, 3054);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 장치 목록 갱신
     */
    public final void refreshDeviceList(String pUserKey){
        try{
            // The items, their check marks and the view are reset first, so an empty key leaves an
            // empty, unchecked list.
            deviceItems.clear();
            deviceList.clearChoices();
            deviceAdapter.notifyDataSetChanged();

            // Any running scan is stopped, whichever screen started it, before a new scan may
            // start for the key.
            BleScanner.getInstance(this).stopScan();

            if(pUserKey  .length() > 0) {
                loadAccountInfo(pUserKey);

                // The stored rows are already in the list when the scan for the same key starts.
                BleScanner.getInstance(this).startScan(pUserKey);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 사용자 디바이스 정보 읽기
     */
    public final void loadAccountInfo(String pUserKey){
        try{
            dbHelper = new DalrenoDbHelper(this);

            // One record per stored device for the key. Each record becomes a row built from its
            // stored address and "-".
            ArrayList<AccountRecord> accountRecords = dbHelper.getDeviceInfos(pUserKey);
            int listCount = accountRecords.size();
            for(int i=0; i < listCount; i++) {
                AccountRecord device = accountRecords.get(i);

                DeviceItem deviceItem = new DeviceItem(device.deviceAddr, "-");

                if("Y".equals(device.isEmbed)) {
                    // This checks row i when the stored flag is Y, using the new item's selected
                    // value. It relies on the list being empty at the start, so that record i
                    // lands at position i once it is added.
                    deviceList.setItemChecked(i, deviceItem.selected);
                }
                deviceItems.add(deviceItem);
            }
            deviceAdapter.notifyDataSetChanged();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 이름이 같은 장치의 목록 위치를 찾는다. scanFlag가 0보다 크면 첫 위치, 없으면 -1
     */
    public static int findDevicePosition(BLEDeviceScanACT activity, String deviceName) {
        try {
            // Rows are read through the ListView's adapter in display order.
            for (int i = 0; i < activity.deviceList.getCount(); i++) {
                DeviceItem deviceItem = (DeviceItem) activity.deviceList.getItemAtPosition(i);
                // Examples: rows x and y with name y and scanFlag 0 give 1; with scanFlag 1, any
                // non-empty list gives 0. An empty list gives -1, and so does a failure such as a
                // row with a null name.
                if (deviceItem.name.equals(deviceName) || activity.scanFlag > 0) {
                    return i;
                }
            }
            return -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }
}
