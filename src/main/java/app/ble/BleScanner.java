/*
 * Runs one unfiltered BLE scan and ends it after timeoutMs. getInstance builds the singleton and
 * fetches the adapter and LE scanner into static fields. startScan checks permissions and that
 * Bluetooth is on, clears earlier results, starts the scan with a BleScanCallback given this
 * scanner, the results map and 1, and posts stopScan on a Handler. targetName is only stored here;
 * the scan itself does no filtering by name.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import compat.PermissionUtils;

import app.callback.BleLogger;

import java.util.HashMap;

public final class BleScanner {
    public final Context appContext;
    public final String tag = BleScanner.class.getSimpleName();
    public static volatile BleScanner instance;
    public BleScanCallback scanCallback;
    public String name = "";
    public boolean scanning = false;
    public static BluetoothLeScanner leScanner;
    public static BluetoothAdapter adapter;
    public boolean initialized = false;
    public StatusReporter logger;
    public String targetName = "";
    public HashMap scanResults;
    public int timeoutMs = 10000; // 10 seconds
    /**
     * Static and created on the first scan with the calling thread's Looper, so the timed stopScan
     * runs on that thread.
     */
    public static Handler scanHandler;

    public BleScanner(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Builds and initialises the instance on the first call. Later calls return it as it is,
     * whatever context they pass.
     */
    public static BleScanner getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new BleScanner(context);
                instance.init();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return instance;
    }

    /**
     * Guarded by initialized. The scanner may be null if Bluetooth was off here; startScan
     * fetches it again.
     */
    public final void init() {
        try {
            if (!initialized) {
                BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();
                leScanner = adapter.getBluetoothLeScanner();
                initialized = true;
            }
        } catch(Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * targetName is updated even when the call then returns early for a missing permission,
     * disabled Bluetooth or a scan that is already running.
     */
    public final synchronized void startScan(String targetDeviceName) {
        try {
            targetName = targetDeviceName;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // below api 31
                if (
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                !=  PackageManager.PERMISSION_GRANTED
                ) {
                    ((BleLogger) logger).onPermissionDenied();
                    logger.log("Scanning Failed: no fine location permission");
                    return;
                }
            } else {
                // api 31 and above
                if (
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                !=  PackageManager.PERMISSION_GRANTED
                                ||
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH)
                                !=  PackageManager.PERMISSION_GRANTED
                                ||
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADMIN)
                                !=  PackageManager.PERMISSION_GRANTED
                                ||
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                                !=  PackageManager.PERMISSION_GRANTED
                                ||
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN)
                                !=  PackageManager.PERMISSION_GRANTED
                                ||
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADVERTISE)
                                !=  PackageManager.PERMISSION_GRANTED
                ) {
                    ((BleLogger) logger).onPermissionDenied();
                    logger.log("Scanning Failed: no fine location permission");
                    return;
                }
            }

            // adapter is null when init did not obtain one.
            if (adapter == null || !adapter.isEnabled()) {
                ((BleLogger) logger).onBluetoothDisabled();
                logger.log("Scanning Failed: ble not enabled");
                return;
            }
            if (scanning) {
                return;
            }
            // Set before the scan starts, so a second call returns at the check above. An
            // exception below clears it in the catch.
            scanning = true;
            // Only the contents are dropped. The map object stays the same, because it is the one
            // given to the callback.
            if (scanResults != null && scanResults.size() > 0) {
                scanResults.clear();
            }
            logger.log("Scanning...");

            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0).build();
            if (scanResults == null) {
                scanResults = new HashMap<>();
            }
            if (scanCallback == null) {
                // Created once and reused by later scans, with 1 as the last argument, where
                // BleGattManager passes 0.
                scanCallback = new BleScanCallback(this, scanResults, 1);
            }

            // Fetched again here: it is null when Bluetooth was off at init.
            leScanner = adapter.getBluetoothLeScanner();
            // With null filters, every advertising device in range is reported to the callback.
            leScanner.startScan(null, settings, scanCallback);

            if (scanHandler == null) {
                scanHandler = new Handler();
            }
            // stopScan begins by removing every callback on scanHandler, so a manual stop also
            // cancels this timed one.
            scanHandler.postDelayed(this::stopScan, timeoutMs);
        } catch (Exception err) {
            err.printStackTrace();
            this.scanning = false;
        }
    }

    /**
     * Not synchronized. Results are cleared only when a scan is actually stopped, and scanning is
     * reset in finally. A pending stop of the stopped scan is removed, so it cannot end a later
     * scan.
     */
    public final void stopScan() {
        try {
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            if (this.scanCallback != null && BleScanner.adapter != null) {
                if (adapter.isEnabled() && leScanner != null && this.scanning) {
                    leScanner.stopScan(scanCallback);
                    // Results are cleared only when a running scan is actually stopped.
                    scanResults.clear();
                }
            }
            logger.log("scanning stopped");
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            scanning = false;
        }
    }


}
