/*
 * Handles GATT client events for connections tracked by a BleGattManager and moves each connection
 * through its setup. On connect it requests the manager's MTU, the MTU reply starts service
 * discovery, and a discovery that finds the command characteristic marks the matching GattDevice
 * connected and reports the device ready to the BleLogger. Failed or dropped links go to the
 * manager's reconnectGatt, while failed writes, missing characteristics or a weak RSSI end in
 * disconnectGatt. Characteristic reads and notifications both end in handleCharacteristic, which
 * logs the value and notifies the logger's owner.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.dalreno.key.info.OTPCreateACT;
import com.dalreno.pam.info.PAMCreateACT;

import app.callback.BleLogger;

import util.GattUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class GattCallback extends BluetoothGattCallback {
    public final BleGattManager manager;

    public GattCallback(BleGattManager manager) {
        this.manager = manager;
    }

    /**
     * Decodes the value with the platform default charset and dispatches on the listener's kind:
     * 27 does nothing more, 28 refreshes an OTPCreateACT owner, any other kind updates a
     * PAMCreateACT owner. A null value or an owner of another type throws inside the try and is
     * only printed.
     */
    public final void handleCharacteristic(final BluetoothGattCharacteristic chara) {
        try {
            byte[] value = chara.getValue();
            String msg = new String(value);
            Log.d(manager.tag, "read: " + msg);
            manager.logger.log("read : " + msg);
            BleLogger listener = (BleLogger) manager.logger;
            // let the screen that owns the listener react to the read
            switch(listener.kind) {
                case 27: {
                    break;
                }
                case 28: {
                    ((OTPCreateACT) listener.owner).postRefresh();
                    break;
                }
                default: {
                    ((PAMCreateACT) listener.owner).postUiUpdate();
                    break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Notifications take the same path as successful reads.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(manager.tag,"characteristic changed: " + characteristic.getUuid().toString());
            handleCharacteristic(characteristic);
        } catch(Exception ex) {
            ex.printStackTrace();
        } catch(Throwable th) {
            throw th;
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);
            try {
                // Failed reads are only logged; the owner is not notified.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(manager.tag,"Characteristic read successfully");
                    handleCharacteristic(characteristic);
                } else {
                    Log.e(manager.tag,"Characteristic read unsuccessful, status: " + status);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(manager.tag,"Characteristic written successfully");
                } else {
                    // A failed write is not retried; the connection is dropped through the
                    // manager.
                    Log.e(manager.tag,"Characteristic write unsuccessful, status: " + status);
                    manager.disconnectGatt(gatt);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The name and entry are looked up before delegating. Status is tested before state, so any
     * non-success status reconnects or disconnects whatever newState is.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String tag = manager.tag;
        try {
            Log.e(tag,"INFO : onConnectionStateChange status = " + status + ", new_state = " + newState);
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            String serverName = manager.findNameByGatt(gatt);
            GattDevice item = manager.findEntryByGatt(gatt);
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(tag,"INFO : onConnectionStateChange status = " + status + ", new_state = " + newState + ", address = " + address + ", serverName = " + serverName);
            // 133 (GATT_ERROR): drop this connection and retry
            if (status == 133) {
                // The handle is closed before reconnecting, and reconnectGatt's result is not
                // checked here, unlike the branch below.
                gatt.disconnect();
                gatt.close();
                manager.reconnectGatt(serverName, device, manager.transport);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // When reconnectGatt returns false the link is torn down and logged as removed.
                if (!manager.reconnectGatt(serverName, device, manager.transport)) {
                    manager.disconnectGatt(gatt);
                    manager.logger.log("Disconnected(remove,GATT_FAILURE): " + address + ":" + serverName);
                }
            } else {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery waits for onMtuChanged.
                    gatt.requestMtu(manager.mtu);
                    // A non-empty serverName means the manager knew this handle; an empty one is
                    // only logged as unregistered, and the MTU request has already gone out either
                    // way.
                    if (serverName.length() > 0) {
                        Log.d(tag, "registerd device: count = "+manager.entries.size());
                    } else {
                        Log.d(tag, "!!!!!!!!!!!!!!!!!! Unregisterd device : [" + address + "]");
                    }
                    manager.logger.log("Connected(STATE_CONNECTED): " + address + ":" + serverName);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e(tag, "INFO : Remove to the GATT server(BEFORE) : count="+manager.entries.size());
                    // The entry reads unconnected from here until a later discovery succeeds;
                    // reconnectGatt's result is ignored.
                    if (item != null) {
                        item.connected = false;
                    }
                    manager.reconnectGatt(serverName, device, manager.transport);
                    Log.e(tag, "INFO : Remove to the GATT server(AFTER) : count="+manager.entries.size());
                    Log.e(tag, "INFO : Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + serverName);
                    manager.logger.log("Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + serverName);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // After a failed MTU exchange the default MTU stays, and services are discovered all the
        // same.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(manager.tag,"Connected to the GATT server, MTU=" + mtu);
        }
        gatt.discoverServices();
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.d(manager.tag,"onReadRemoteRssi");
        String tag = manager.tag;
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = gatt.getDevice().getAddress();
                String name = manager.findNameByGatt(gatt);
                Log.d(tag,"onReadRemoteRssi received : addr - " + address + " : " + name + " : " + Integer.toString(rssi));
                // rssiThreshold holds the RX_DBM setting, and the threshold is its negative: with
                // 80, an RSSI of -85 triggers it and -75 does not.
                if (rssi < -BleGattManager.rssiThreshold) {
                    // writeOutput is issued before the link is dropped. The 500 ms sleep blocks
                    // the thread delivering this callback, and an interruption lands in the catch
                    // and skips the disconnect.
                    manager.writeOutput(gatt);
                    Thread.sleep(500L);
                    manager.disconnectGatt(gatt);
                }
            } else {
                Log.w(tag,"onReadRemoteRssi received: " + status);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } catch(Throwable th) {
            throw th;
        }
    }

    /**
     * The handle needs a manager entry: when there is none, entry.name throws before anything else
     * runs and the outer catch only prints it.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            String address = gatt.getDevice().getAddress();
            GattDevice entry = manager.findEntryByGatt(gatt);
            String name = entry.name;
            super.onServicesDiscovered(gatt, status);
            String tag = manager.tag;
            try {
                // A failed discovery returns without disconnecting, so the entry stays
                // unconnected.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(tag,"Device service discovery failed, status: " + status);
                    return;
                }
                manager.logger.log("onServicesDiscovered(): " + address + ":" + name);
                Log.e(tag, "getDevice().getAddress() : " + gatt.getDevice().getAddress() +", "+ gatt.getDevice().getName());
                ArrayList<BluetoothGattCharacteristic> characteristics = GattUtils.getCharacteristics(gatt);
                Iterator iterator = characteristics.iterator();

                while(iterator.hasNext()) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) iterator.next();
                    Log.e(tag, "characteristic : " + ch.getUuid());
                }
                // Two checks run in order, first for no characteristics at all and then for no
                // characteristic with BleUuids.characteristicUuid. Either one disconnects and
                // returns before the device is marked ready.
                if (characteristics.isEmpty()) {
                    Log.e(tag, "Unable to find characteristics");
                    manager.disconnectGatt(gatt);
                    manager.logger.log("Disconnected(remove,Unable to find characteristics): " + address + ":" + name);
                    return;
                } else if (GattUtils.findCharacteristic(gatt, BleUuids.characteristicUuid) == null) {
                    Log.e(tag, "Unable to find cmd characteristic");
                    manager.disconnectGatt(gatt);
                    manager.logger.log("Unable to find cmd characteristic(RX):" + address + ":" + name);
                    return;
                }

                // Reached only once the command characteristic exists; this is where connected
                // becomes true for the entry created or updated during scanning.
                entry.connected = true;
                ((BleLogger) manager.logger).onDeviceReady(name);
                Log.d(tag,"Services discovery is successful");
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
