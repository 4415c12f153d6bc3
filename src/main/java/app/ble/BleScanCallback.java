/*
 * Filters BLE scan results for wanted devices and acts on each match in one of two roles chosen by
 * mode. Mode 0 treats the owner as a BleGattManager and opens GATT connections; any other mode
 * treats it as a BleScanner and only reports finds. Single and batched results both go through
 * handleScanResult. It accepts a device by its name, takes a payload from manufacturer data or
 * from the prefixed name, strips a service-name length and compares the rest with the wanted
 * names. Matches are recorded by address in the devices map, and in mode 0 onScanResult also
 * counts down BleGattManager's static pendingCount and posts its timeout task once it reaches
 * zero.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import app.callback.BleLogger;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BleScanCallback extends ScanCallback {
    /**
     * Holds the map passed to the constructor itself, keyed by device address, so every accepted
     * device is visible to whoever supplied it.
     */
    public final Map devices;
    /**
     * 0 pairs with a BleGattManager owner and every other value with a BleScanner owner; the casts
     * in each switch rely on this, and a mismatched owner throws ClassCastException from a cast
     * that sits outside the try blocks.
     */
    public final int mode;
    public final Object owner;

    public BleScanCallback(Object owner, Map map, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.devices = map;
    }

    /**
     * Returns true only for a match: in the scanner role a name match is enough, in mode 0
     * connectDevice must also return a handle. An Exception while parsing, such as a result with
     * no scan record, is printed and the flag as set so far is returned.
     */
    public final Boolean handleScanResult(final ScanResult scanResult) {
        AtomicBoolean find = new AtomicBoolean(false);
        switch (mode) {
            default: {
                BleScanner manager = (BleScanner) owner;
                try {
                    BluetoothDevice device = scanResult.getDevice();
                    String address = device.getAddress();
                    String name = device.getName();
                    ScanRecord scanRecord = scanResult.getScanRecord();
                    scanRecord.getAdvertiseFlags();
                    // Only manufacturer data under id 0x3030 serves as the payload; when it is
                    // null the BleuIO branch below cannot pass and the device name itself must
                    // equal the target.
                    byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x3030);
                    scanRecord.getServiceData();
                    scanRecord.getTxPowerLevel();
                    String srName = scanRecord.getDeviceName();
                    scanRecord.getBytes();
                    scanRecord.toString();
                    int rssi = scanResult.getRssi();
                    Log.e(manager.tag, "************* : device_name = [" + name + "][" + manager.targetName + "]");
                    if (srName != null && srName.length() > 0) {
                        Log.e(manager.tag, "************* : device_name = [" + name + "][" + srName + "]");
                    }
                    
                    // A device with no name is skipped whatever it advertises.
                    if (name != null && ((name.startsWith("BleuIO") && manufacturerData != null) || manager.targetName.equals(name))) {
                        String scanData;
                        if (manufacturerData != null) {

                            // Decoded as UTF-8; the strip below treats its first
                            // manager.name.length() characters as the prefix.
                            scanData = new String(manufacturerData, StandardCharsets.UTF_8);
                        } else {

                            // Without manufacturer data the name is prefixed so the strip below
                            // returns it: with a seven-character service name, "DalreNo" + "ABC"
                            // yields "ABC".
                            scanData = "DalreNo"+name;
                        }
                        Log.e(manager.tag, "scan results parseAdvertisementPacket result(recv) : " + scanData + "," + address);
                        Log.e(manager.tag, "serviceName = [" + manager.name + "]");
                        // only serviceName < scanData
                        if (scanData.length() > manager.name.length()) {
                            // Only the length of manager.name is removed; those characters are
                            // never compared with it. With manager.name "Svc" and payload
                            // "SvcHost", srName becomes "Host".
                            srName = scanData.substring(manager.name.length());
                            Log.e(manager.tag, "scan results parseAdvertisementPacket result : Host Name : " + srName + "," + address);
                            // Only the whole target name matches, as deviceNames does in mode 0.
                            if(manager.targetName.equals(srName)) {
                                // The map entry is written before the logger is told, so a
                                // listener reacting to onDeviceFound can already look the device
                                // up by address.
                                devices.put(address, device);
                                find.set(true);
                                ((BleLogger) manager.logger).onDeviceFound(address, rssi);
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    // Errors and other non-Exception throwables are not swallowed; they propagate
                    // out of the callback.
                    throw th;
                }

                return find.get();
            }
            case 0: {
                BleGattManager manager = (BleGattManager) owner;
                try {
                    BluetoothDevice device = scanResult.getDevice();
                    String address = device.getAddress();
                    String name = device.getName();
                    ScanRecord scanRecord = scanResult.getScanRecord();
                    scanRecord.getAdvertiseFlags();
                    scanRecord.getManufacturerSpecificData();
                    byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x3030);
                    scanRecord.getServiceData();
                    scanRecord.getTxPowerLevel();
                    String srName = scanRecord.getDeviceName();
                    scanRecord.getBytes();
                    scanRecord.toString();
                    scanResult.getRssi();
                    Log.e(manager.tag, "************* : device_name = [" + name + "][" + manager.deviceNames + "]");
                    // Same acceptance rule as the scanner role, but any name in deviceNames
                    // qualifies.
                    if (name != null && ((name.startsWith("BleuIO") && manufacturerData != null) || manager.deviceNames.contains(name))) {
                        String scanData;
                        if (manufacturerData != null) {

                            scanData = new String(manufacturerData, StandardCharsets.UTF_8);
                        } else {

                            scanData = "DalreNo"+name;
                        }
                        Log.e(manager.tag, "scan results parseAdvertisementPacket result(recv) : " + scanData + "," + address);
                        Log.e(manager.tag, "serviceName = [" + manager.pendingName + "]");
                        // only serviceName < scanData
                        if (scanData.length() > manager.pendingName.length()) {
                            // Here pendingName's length is what gets stripped, again without
                            // comparing its characters.
                            srName = scanData.substring(manager.pendingName.length());
                            Log.e(manager.tag, "scan results parseAdvertisementPacket result : Host Name : " + srName + "," + address);
                            if (manager.deviceNames.contains(srName)) {
                                devices.put(address, device);
                                // A connection is opened only when findDeviceName does not already
                                // return srName for this device; otherwise it is only logged as
                                // already connecting.
                                if (!srName.equals(manager.findDeviceName(device))) {
                                    BluetoothGatt res = manager.connectDevice(device);
                                    if (res != null) {
                                        // An entry found by name and address is reused and given
                                        // the new handle and address, so a reconnect does not add
                                        // a duplicate; new entries start unconnected until service
                                        // discovery succeeds in GattCallback.
                                        GattDevice item = manager.findEntry(srName, address);
                                        if (item == null) {
                                            manager.entries.add(new GattDevice(srName, res));
                                        } else {

                                            item.gatt = res;
                                            item.address = res.getDevice().getAddress();
                                        }

                                        // A null handle from connectDevice leaves find false, so
                                        // that result is reported as no match.
                                        find.set(true);
                                        Log.e(manager.tag, "INFO : GATT IS NOT NULL !!!!!!!!");
                                    }
                                    manager.logger.log("scan results device: " + address + ", " + srName + "ret=" + find.get());
                                } else {

                                    Log.d(manager.tag, "INFO : Already connecting : " + address + ", " + srName);
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    throw th;
                }

                return find.get();
            }
        }
    }
    
    /**
     * Every batched result goes through handleScanResult with the return value ignored, so in mode
     * 0 batched matches neither lower pendingCount nor post the timeout task as onScanResult does.
     */
    @Override
    public final void onBatchScanResults(List scanResults) {
        switch (mode) {
            default: {
                try {
                    // handleScanResult catches its own exceptions, so this catch only sees
                    // failures in iteration or the cast, and such a failure ends the rest of the
                    // batch.
                    Iterator iterator = scanResults.iterator();
                    while(iterator.hasNext()) {
                        ScanResult scanResult = (ScanResult) iterator.next();
                        handleScanResult(scanResult);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    throw th;
                }

                return;
            }
            case 0: {
                try {
                    Iterator iterator = scanResults.iterator();
                    while(iterator.hasNext()) {
                        ScanResult scanResult = (ScanResult) iterator.next();
                        handleScanResult(scanResult);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    throw th;
                }

                return;
            }
        }
    }

    /**
     * Only logs the error code; the owner is not told and nothing is retried.
     */
    @Override
    public final void onScanFailed(int errorCode) {
        switch (mode) {
            default: {
                BleScanner manager = (BleScanner) owner;
                Log.e(manager.tag, "BLE scan failed with code " + errorCode);
                return;
            }
            case 0: {
                BleGattManager manager = (BleGattManager) owner;
                Log.e(manager.tag, "BLE scan failed with code " + errorCode);
                return;
            }
        }
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        switch (mode) {
            case 0: {
                BleGattManager manager = (BleGattManager) owner;
                try {
                    Log.d(manager.tag,"onScanResult");
                    // pendingCount is a shared countdown of connections still wanted. Results
                    // are matched only while it is positive, and each match that produced a GATT
                    // handle lowers it by one.
                    if (BleGattManager.pendingCount > 0) {
                        if (handleScanResult(result)) {
                            BleGattManager.pendingCount--;
                        }
                    }

                    // Checked on every result, even when pendingCount was already 0 and nothing
                    // was matched, so the task is posted again for each such result; a null
                    // handler skips posting.
                    if (BleGattManager.scanTimeoutHandler != null && BleGattManager.pendingCount == 0) {
                        Log.d(manager.tag,"onScanResult - scanHandler.post(scanRunnable)");
                        BleGattManager.scanTimeoutHandler.post(BleGattManager.scanTimeoutTask);
                        BleGattManager.pendingCount = 0;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    throw th;
                }

                return;
            }
            default: {
                BleScanner manager = (BleScanner) owner;
                try {
                    Log.d(manager.tag,"onScanResult");
                    // The return value is ignored; the scanner role reports finds through its
                    // logger inside handleScanResult.
                    handleScanResult(result);
                } catch(Exception ex) {
                    ex.printStackTrace();
                } catch(Throwable th) {
                    throw th;
                }

                return;
            }

        }
    }
}
