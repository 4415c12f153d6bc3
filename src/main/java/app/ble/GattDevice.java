package app.ble;

import android.bluetooth.BluetoothGatt;

public final class GattDevice {
    public String address;
    public Boolean connected;
    public BluetoothGatt gatt;
    public String name;
    public Boolean notify;
    
    /**
     * New entries start with connected false and notify true. The address is the device's
     * address.
     */
    public GattDevice(String name, BluetoothGatt gatt) {
        super();
        this.name = name;
        this.gatt = gatt;
        this.address = gatt.getDevice().getAddress();
        this.connected = false;
        this.notify = true;
    }

    /**
     * Leaves every field null.
     */
    public GattDevice() {}
}
