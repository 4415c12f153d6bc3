package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;

/**
 * The refresh of BleGattManager: it asks every connected device for its RSSI
 * (GattCallback.onReadRemoteRssi drops a device out of range) and posts itself again through
 * scheduleDelayedTask.
 */
public final class RssiRefresh implements Runnable {

    public final BleGattManager manager;

    public RssiRefresh(BleGattManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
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
    }
}
