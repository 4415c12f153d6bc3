package app.callback;

import android.content.Context;
import android.util.Log;

import com.dalreno.R;
import com.dalreno.common.setting.BLEDeviceScanACT;
import com.dalreno.key.info.OTPCreateACT;
import com.dalreno.pam.info.PAMCreateACT;

import app.AppHelper;
import app.ble.StatusReporter;
import app.setting.ui.DeviceItem;

/**
 * Status callback of the BLE manager and scanner for one screen. kind fixes the owner's type:
 * 27 BLEDeviceScanACT, 28 OTPCreateACT, 29 PAMCreateACT. Calls may come from the Bluetooth
 * threads: list changes run on the UI thread, messages go through AppHelper.showToast.
 */
public final class BleLogger implements StatusReporter {

    public static final String TAG = "BleLogger";

    public final int kind;
    public final Object owner;

    public BleLogger(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void log(String message) {
        Log.d(TAG, "[" + kind + "] " + message);
    }

    /**
     * The scan of the manager ended: the code screens show the connected count again.
     */
    public final void onScanFinished() {
        log("scan finished");
        refreshConnected();
    }

    public final void onPermissionDenied() {
        log("permission denied");
        showMessage(R.string.ble_msg_permission_denied);
    }

    public final void onBluetoothDisabled() {
        log("bluetooth disabled");
        showMessage(R.string.ble_msg_bluetooth_disabled);
    }

    /**
     * Kind 27 lists the device, or updates the rssi of its row when it is listed already.
     */
    public final void onDeviceFound(final String address, final int rssi) {
        log("device found: " + address + " (" + rssi + ")");
        if (kind != 27) {
            return;
        }
        try {
            final BLEDeviceScanACT activity = (BLEDeviceScanACT) owner;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int position = BLEDeviceScanACT.findDevicePosition(activity, address);
                        if (position < 0) {
                            DeviceItem item = new DeviceItem(address, String.valueOf(rssi));
                            activity.deviceItems.add(item);
                            activity.deviceList.setItemChecked(activity.deviceItems.size() - 1, item.selected);
                        } else {
                            ((DeviceItem) activity.deviceList.getItemAtPosition(position)).rssi = String.valueOf(rssi);
                        }
                        activity.deviceAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A device passed the service check: the code screens write every account's line to it.
     */
    public final void onDeviceReady(String name) {
        log("device ready: " + name);
        writeAccounts(name);
    }

    /**
     * A device was still connected when a scan was asked for: it gets the lines at once.
     */
    public final void onAlreadyConnected(String name) {
        log("already connected: " + name);
        writeAccounts(name);
    }

    public final void onDisconnected(String address) {
        log("disconnected: " + address);
        refreshConnected();
    }

    public final void onNothingToScan() {
        log("nothing to scan");
    }

    private void writeAccounts(String name) {
        try {
            switch (kind) {
                case 28:
                    ((OTPCreateACT) owner).saveMessage(name);
                    break;
                case 29:
                    ((PAMCreateACT) owner).writeStatus(name);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshConnected() {
        try {
            switch (kind) {
                case 28:
                    ((OTPCreateACT) owner).postRefresh();
                    break;
                case 29:
                    ((PAMCreateACT) owner).postUiUpdate();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessage(int resId) {
        try {
            Context context = (Context) owner;
            AppHelper.showToast(context, context.getString(resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
