package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;

/**
 * Runnable whose kind picks the work on target. Kind 8 is the refresh of BleGattManager: it asks
 * every connected device for its RSSI (GattCallback.onReadRemoteRssi drops a device out of
 * range) and posts itself again through scheduleDelayedTask.
 */
public final class RssiRefresh implements Runnable {

    public final int kind;
    public final Object target;

    public RssiRefresh(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8: {
                BleGattManager manager = (BleGattManager) target;
                try {
                    // a copy, so entries added meanwhile do not break the walk
                    ArrayList<GattDevice> entries = new ArrayList<>(manager.entries);
                    for (GattDevice entry : entries) {
                        BluetoothGatt gatt = entry.gatt;
                        if (gatt == null || BleGattManager.bluetoothManager == null) {
                            continue;
                        }
                        try {
                            int state = BleGattManager.bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                            if (state == BluetoothProfile.STATE_CONNECTED) {
                                gatt.readRemoteRssi();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // the next refresh is posted even when this one failed
                manager.scheduleDelayedTask();
                break;
            }
            default:
                break;
        }
    }
}
