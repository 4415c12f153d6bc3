/*
 * Runs the database action behind a confirmation dialog's button, chosen by option: 0 clears saved
 * devices on the BLE scan screen, 1 empties five tables, 2 resets settings and restarts the app, 3
 * deletes an OTP login row, and any other value deletes a server row on the PAM update screen.
 * Cases 0, 2 and 3 and the default cast context to the activity type that case expects, so the
 * listener must be built with a matching context and option. Each inline SQL step opens a writable
 * database, runs in a transaction, and ends the transaction and closes the database in finally.
 */
package app.setting.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalreno.R;
import com.dalreno.common.setting.BLEDeviceScanACT;
import com.dalreno.common.setting.SettingACT;
import com.dalreno.key.info.OTPUpdateACT;
import com.dalreno.pam.info.PAMUpdateACT;

import app.AppHelper;
import app.ble.BleScanner;
import app.db.DalrenoDbHelper;
import app.AppUtils;

public final class DialogActionListener implements DialogInterface.OnClickListener{

    public final Context context;
    public final int option;

    public DialogActionListener(Context context, int option) {
        this.option =option;
        this.context = context;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // default is written first but is taken only when no case matches, so any unknown option
        // lands in the PAM branch.
        switch (option) {

            //For PAMUpdateActivity screen
            default: {
                final PAMUpdateACT pamUpdate = (PAMUpdateACT) context;

                DalrenoDbHelper dbHelper = new DalrenoDbHelper(pamUpdate.self);
                // Stored on the activity, replacing any helper it held before.
                pamUpdate.dbHelper = dbHelper;
                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    // Deletes every server row whose REG_DT equals regDt, bound as a parameter; if
                    // several rows share that value, all are removed.
                    dbHelper.db.execSQL("DELETE                     FROM                       DALRENO_SVRINFO    WHERE                      REG_DT = ?",
                            new Object[]{pamUpdate.regDt});
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    // If the delete throws, setTransactionSuccessful is skipped, so endTransaction
                    // rolls it back; the error is only printed.
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    // After close, dbHelper.db still references the closed database, so later code
                    // using pamUpdate.dbHelper has to reopen it first.
                    dbHelper.db.close();
                }
                // The screen finishes whether or not the delete succeeded.
                pamUpdate.finish();
                break;
            }
            //For OTPUpdatActivity screen
            case 3:{
                final OTPUpdateACT otpUpdate = (OTPUpdateACT) context;

                DalrenoDbHelper dbHelper = new DalrenoDbHelper(otpUpdate.self);
                otpUpdate.dbHelper = dbHelper;
                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    // Same pattern as the default branch, keyed on regDate in BAROOTP_LOGININFO.
                    dbHelper.db.execSQL("DELETE                       FROM                         BAROOTP_LOGININFO    WHERE                        REG_DT = ?",
                            new Object[]{otpUpdate.regDate});
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    dbHelper.db.close();
                }
                otpUpdate.finish();
                break;
            }
            case 2: { //Screen invoke from SettingActivity screen
                final SettingACT setting = (SettingACT) context;
                DalrenoDbHelper dbHelper = new DalrenoDbHelper(setting.self);

                // Three separate transactions follow: if a later one fails, earlier ones stay
                // committed, so settings can be reset while device or PIN rows remain.
                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    // The UPDATE has no WHERE clause, so every DALRENO_SETINFO row gets these
                    // defaults; countryCode fills APP_CODE and RX_DBM is stored as the text '90'.
                    dbHelper.db.execSQL("UPDATE                         DALRENO_SETINFO    SET                        APP_CODE     = ?       ,LOGIN_SCR_YN = 'N'       ,MENU_CHOICE  = 'all'       ,INTRO_SCR_YN = 'N'       ,PHONE_NO     = ''       ,BLE_YN       = 'N'       ,SVR_CNT      = 'N'       ,RX_DBM       = '90'",
                            new Object[]{setting.countryCode});
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    dbHelper.db.close();
                }

                // Reopened because the previous finally block closed the database.
                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    dbHelper.db.execSQL("DELETE                        FROM                          DALRENO_DEVICEINFO");
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    dbHelper.db.close();
                }

                dbHelper.db = dbHelper.getWritableDatabase();
                try {
                    dbHelper.db.beginTransaction();
                    dbHelper.db.execSQL("DELETE                     FROM                       DALRENO_PININFO");
                    dbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dbHelper.db.endTransaction();
                    dbHelper.db.close();
                }

                // Restart the app from its launch activity and end the current process
                Context self = setting.self;
                try {
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity; the resulting NullPointerException is caught below and the app
                    // keeps running without a restart.
                    self.startActivity(Intent.makeRestartActivityTask(self.getPackageManager()
                            .getLaunchIntentForPackage(self.getPackageName()).getComponent()));
                    AppUtils.finishAffinity(setting);
                    // Reached only after the restart is started and this task's activities are
                    // finished, so the new task starts in a fresh process.
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0: {
                //For BLEDeviceScanActivity screen
                final BLEDeviceScanACT deviceScanActivity = (BLEDeviceScanACT) context;
                deviceScanActivity.dbHelper = new DalrenoDbHelper(deviceScanActivity.self);
                // Removes stored device rows for userKey, then empties the in-memory list and
                // refreshes the adapter so the screen shows no devices, and stops the scanner.
                deviceScanActivity.dbHelper.deleteDeviceInfo(deviceScanActivity.userKey);
                deviceScanActivity.deviceItems.clear();
                deviceScanActivity.deviceAdapter.notifyDataSetChanged();
                BleScanner.getInstance(deviceScanActivity.self).stopScan();
                AppHelper.showToast(deviceScanActivity.self, deviceScanActivity.getString(R.string.dlg_info_ble_deleted));
                break;
            }
            case 1:{
                //For PK removed receiver screen
                final DalrenoDbHelper utilDbHelper = new DalrenoDbHelper(context);
                utilDbHelper.db = utilDbHelper.getWritableDatabase();
                try {
                    utilDbHelper.db.beginTransaction();
                    // All five deletes share one transaction, so a failure in any of them rolls
                    // back all five.
                    utilDbHelper.db.execSQL("DELETE FROM DALRENO_SVRINFO   ");
                    utilDbHelper.db.execSQL("DELETE FROM BAROOTP_LOGININFO ");
                    utilDbHelper.db.execSQL("DELETE FROM DALRENO_PININFO   ");
                    utilDbHelper.db.execSQL("DELETE FROM DALRENO_SETINFO   ");
                    utilDbHelper.db.execSQL("DELETE FROM DALRENO_DEVICEINFO");
                    utilDbHelper.db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    utilDbHelper.db.endTransaction();
                    utilDbHelper.db.close();
                }
                break;
            }
        }

    }
}
