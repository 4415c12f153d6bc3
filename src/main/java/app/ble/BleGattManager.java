/*
 * Keeps a list of GattDevice entries (name, address, GATT handle, connected and notify flags), and
 * scans for, connects, writes to and disconnects them with the platform Bluetooth classes.
 * getInstance builds the singleton, stores the system manager, adapter and LE scanner in static
 * fields, and posts an RssiRefresh after one second. findEntry, findEntryByGatt, findNameByGatt,
 * findDeviceName, countPending and countConnected each claim the shared busy flag and return null
 * or 0 if it is already held, so such a result means either "not found" or "busy". Link state is
 * read from BluetoothManager.getConnectionState, while the connected flag is changed here by
 * addDevice, reconnectGatt, the writes, disconnectGatt and closeAll. logger must be set before
 * these paths run, and disconnectGatt and startScan cast it to BleLogger.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import compat.PermissionUtils;

import app.callback.BleLogger;

import util.GattUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BleGattManager {

    public final Context appContext;
    public final String tag = BleGattManager.class.getSimpleName();
    /**
     * Set once by getInstance, which is synchronized so that only one instance is built. The field
     * is volatile so the reference is seen across threads.
     */
    public static volatile BleGattManager instance;
    public final String logSuffix = "";
    public final Integer mtu = 250;
    // set while the entry list is being walked; lookups give up while it is set
    public final AtomicBoolean busy = new AtomicBoolean();

    // devices
    public final ArrayList<GattDevice> entries = new ArrayList<>();

    // scanning
    public boolean scanning = false;

    // connect
    public final int transport = BluetoothDevice.TRANSPORT_LE;
    public BluetoothGatt gatt;
    public static int rssiThreshold = 90;
    /**
     * This is the delay before the ScanTask that startScan posts; 10000 ms is ten seconds.
     */
    public int scanTimeoutMs = 10000;
    /**
     * Starts at 1 and grows by one for each entry addDevice adds, so after three distinct adds it
     * reads 4. It is static, so it is shared by every instance.
     */
    public static int addedCount = 1;

    /**
     * Static and filled in by init. startScan and stopScan read it for their null and enabled
     * checks.
     */
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothLeScanner bluetoothLeScanner;
    public static BluetoothManager bluetoothManager;

    /**
     * Created by the first scan that reaches the scanner and reused afterwards, so stopScan hands
     * the platform the same callback object that startScan registered.
     */
    public BleScanCallback scanCallback;

    // schedule delayed task
    public static Handler delayHandler;
    public boolean initialized = false;
    public StatusReporter logger;

    /**
     * Built by init with argument 1. startScan posts a separate ScanTask built with argument 0.
     */
    public static ScanTask scanTimeoutTask;
    /**
     * Created on the first scan with new Handler(), which binds it to the calling thread's Looper,
     * so the timeout task runs on that thread.
     */
    public static Handler scanTimeoutHandler;
    /**
     * Static. startScan recomputes it through countPending on each call that gets past the checks.
     */
    public static int pendingCount = 0;
    /**
     * Each name added by addDevice appears here once, even when several entries share that name.
     */
    public final ArrayList<String> deviceNames = new ArrayList<>();
    public String pendingName = "";
    /**
     * Created by the first scan that has pending entries and given to BleScanCallback. It is
     * cleared at the start of each scan and when stopScan actually stops one.
     */
    public HashMap deviceMap;

    public BleGattManager(Context context) {
        // the callback is created here but not kept
        new GattCallback(this);
        // Keeping the application context means the long-lived static instance holds no reference
        // to a shorter-lived caller context.
        appContext = context.getApplicationContext();
    }

    /**
     * If the constructor throws, instance stays null and a later call tries again. init and
     * scheduleDelayedTask catch their own exceptions, so once instance is assigned, later calls
     * return it whatever context is passed.
     */
    public static synchronized BleGattManager getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new BleGattManager(context);
                instance.init();
                instance.scheduleDelayedTask();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return instance;
    }

    /**
     * Guarded by initialized, so later calls keep the entry list and scanner. The scanner may be
     * null if Bluetooth was off at this point; startScan fetches it again.
     */
    public final void init() {
        try {
            if (!initialized) {
                entries.clear();
                // If any call in this block throws, initialized stays false, so the next init call
                // runs the whole block again.
                bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                scanTimeoutTask = new ScanTask(this, 1);
                initialized = true;
            }
        } catch(Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Entries the system reports as connected are disconnected and cleared. The handles of the
     * other entries (connecting or dropped) are closed and cleared too.
     */
    public final synchronized void closeAll() {
        try {
            Log.d(tag, "Closing all Gatt connection");
            // Each entry keeps its name, address and notify flag, so it can still be found by a
            // later scan.
            for (GattDevice entry : entries) {
                BluetoothGatt entryGatt = entry.gatt;
                if (entryGatt != null) {
                    BluetoothDevice bleDevice = entryGatt.getDevice();
                    // The state is asked of the system rather than read from entry.connected,
                    // which other methods set on their own.
                    int connectionState = bluetoothManager.getConnectionState(bleDevice, BluetoothProfile.GATT);
                    if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                        // disconnectGatt closes the handle and tries to clear connected through
                        // findEntryByGatt. That lookup gives null while busy is held, so the
                        // fields are cleared directly here as well.
                        disconnectGatt(entryGatt);
                        entry.gatt = null;
                        entry.connected = false;
                    } else {
                        // For any state other than connected, only close is called, and the
                        // connected flag is left as it was.
                        entryGatt.close();
                        entry.gatt = null;
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Matches on device address rather than on handle identity, so a different handle for the same
     * device still finds the entry. The first entry with a handle for that address wins. Returns
     * null when nothing matches, when busy is already held, or when the walk throws.
     */
    public final String findNameByGatt(BluetoothGatt devGatt) {
        String result = null;
        AtomicBoolean anyBusy = busy;
        try {
            // The flag is claimed only if it is free. Both the normal path and the catch below
            // release it, so this early return must not release it.
            if (!anyBusy.compareAndSet(false, true)) {
                return null;
            }
            for (GattDevice entry : entries) {
                BluetoothGatt entryGatt = entry.gatt;
                if (entryGatt != null) {
                    String devAddr = devGatt.getDevice().getAddress();
                    String entryAddr = entryGatt.getDevice().getAddress();
                    if (entryAddr.equals(devAddr)) {
                        result = entry.name;
                        break;
                    }
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Entries without a gatt or device keep cstate at -1 and are passed over, and so are entries
     * reported disconnected.
     */
    public final String findDeviceName(BluetoothDevice device) {
        String result = null;
        AtomicBoolean anyBusy = busy;
        try {
            if (!anyBusy.compareAndSet(false, true)) {
                return null;
            }
            for (GattDevice entry : entries) {
                BluetoothGatt gatt = entry.gatt;
                BluetoothDevice dev = null;
                // -1 means no state was read. It differs from every BluetoothProfile state
                // constant, so such entries are never matched below.
                int cstate = -1;
                if (gatt != null) {
                    dev = gatt.getDevice();
                    if (dev != null) {
                        cstate = bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT);
                        if (cstate == BluetoothProfile.STATE_CONNECTED) {
                            Log.d(tag, "String findDevice(BluetoothDevice device) : STATE_CONNECTED");
                        } else {
                            Log.d(tag,"String findDevice(BluetoothDevice device) : XXXXXXX " + cstate);
                        }
                    }
                }
                if (cstate == BluetoothProfile.STATE_DISCONNECTED) {
                    // a disconnected entry is passed over; a later one may hold the device
                    continue;
                }
                // dev is non-null whenever cstate is not -1, because cstate is only read after the
                // dev null check. Connecting or disconnecting states also match here.
                if (cstate != -1 && dev.getAddress().equals(device.getAddress())) {
                    result = entry.name;
                    break;
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a new handle unless the system already reports the device connected over GATT. In
     * that case, or on any exception, it returns null. Each call gets its own GattCallback bound
     * to this manager. The handle is not stored here; reconnectGatt puts it in the entry.
     */
    public final synchronized BluetoothGatt connectDevice(BluetoothDevice device) {
        BluetoothGatt bluetoothGatt = null;

        try {
            logger.log("Connecting to " + device.getAddress());
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                // autoConnect false makes a direct connection attempt, and TRANSPORT_LE asks for a
                // low-energy link on dual-mode devices.
                bluetoothGatt = device.connectGatt(appContext, false, new GattCallback(this), transport);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return bluetoothGatt;
    }

    public final synchronized void disconnectGatt(BluetoothGatt gatt) {
        try {
            // Looked up before the handle is closed. It is null while busy is held or when no
            // entry has a handle for this address, and then the connected flag is left untouched.
            GattDevice entry = findEntryByGatt(gatt);
            int connectionState = bluetoothManager.getConnectionState(gatt.getDevice(),BluetoothProfile.GATT);
            // Only a connected link is logged, reported through onDisconnected and given
            // disconnect before close. For any other state, close alone releases the handle.
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                logger.log("Disconnected(ALL remove,GATT_FAILURE): " + gatt.getDevice().getAddress());
                ((BleLogger) logger).onDisconnected(gatt.getDevice().getAddress());
                gatt.disconnect();
                // close unregisters the client right after disconnect is requested, so the
                // disconnection is not awaited here.
                gatt.close();
            } else {
                gatt.close();
            }
            if (entry != null) {
                entry.connected = false;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Tries up to attempts times, 100 ms apart. An attempt proceeds only if findEntry returns an
     * entry whose connected flag is set. The first handle returned is stored in the entry with its
     * address, and the method returns true. Otherwise it returns false; for example, 3 attempts
     * with no matching entry take about 300 ms, and 0 attempts return at once. Because the method
     * is synchronized, the sleeps also hold off every other synchronized method of the manager.
     */
    public final synchronized boolean reconnectGatt(String name, BluetoothDevice dev, int attempts) {
        boolean gattReconnected = false;
        try {
            for (int i = 0; i < attempts; i++) {
                // Looked up again each round. A null from findEntry, which also happens while busy
                // is held, just uses up that attempt.
                GattDevice entry = findEntry(name, dev.getAddress());
                if (entry != null && entry.connected) {
                    // get device info to establish gatt
                    BluetoothGatt bluetoothGatt = connectDevice(dev);
                    if (bluetoothGatt != null) {
                        entry.gatt = bluetoothGatt;
                        entry.address = bluetoothGatt.getDevice().getAddress();
                        entry.connected = true;
                        return true;
                    }
                }
                try {
                    // An interrupt during the sleep is swallowed, and the loop goes on to the next
                    // attempt.
                    Thread.sleep(100);
                } catch (Exception err) {}
                Log.e(tag, "reconnectGattFromDevice - done");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return gattReconnected;
    }

    /**
     * Posts one RssiRefresh to run after 1000 ms. The Handler is created on first use with the
     * calling thread's Looper, so the first getInstance call needs a thread that has one.
     * Otherwise the exception is printed and nothing is posted.
     */
    public final void scheduleDelayedTask() {
        try {
            Runnable mRefresh = new RssiRefresh(this);
            if (delayHandler == null) {
                delayHandler = new Handler();
            }
            delayHandler.postDelayed(mRefresh, 1000);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns true when a scan was started, or when there was nothing to scan for. With connect
     * true it targets entries whose notify flag is set and scans unfiltered. With connect false it
     * targets the other entries and filters by their addresses. Example: one unconnected entry
     * with notify unset and address A. With connect false, the filter list holds A, countPending
     * gives 1, and a scan filtered to A starts.
     */
    public final synchronized boolean startScan(boolean connect) {
        try {
            // Any missing permission ends the call with onPermissionDenied and false before the
            // adapter is touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // below api 31
                if (
                        PermissionUtils.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                !=  PackageManager.PERMISSION_GRANTED
                ) {
                    ((BleLogger) logger).onPermissionDenied();
                    logger.log("Scanning Failed: no fine location permission");
                    return false;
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
                    return false;
                }
            }
            // adapter is null when init did not obtain one.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                ((BleLogger) logger).onBluetoothDisabled();
                logger.log("Scanning Failed: ble not enabled");
                return false;
            }
            // A call made while a scan runs returns false and leaves that scan alone; stopScan
            // resets the flag.
            if (scanning) return false;

            // Only the contents are dropped. The same map object is kept, because it is the one
            // given to the callback when it was created.
            if (deviceMap != null && deviceMap.size() > 0) {
                deviceMap.clear();
            }
            logger.log("Scanning...");

            ArrayList<ScanFilter> filters = new ArrayList<>();
            if (entries.size() > 0) {
                for (GattDevice entry : entries) {
                    BluetoothGatt entryGatt = entry.gatt;
                    if (entryGatt != null) {
                        BluetoothDevice bleDevice = entryGatt.getDevice();
                        int connectionState = bluetoothManager.getConnectionState(bleDevice, BluetoothProfile.GATT);
                        // An entry of the requested kind that the system reports connected is
                        // announced and skipped, so it gets no filter. Entries with no handle, or
                        // not connected, fall through.
                        if (entry.notify == connect && connectionState == BluetoothProfile.STATE_CONNECTED) {
                            ((BleLogger) logger).onAlreadyConnected(entry.name);
                            continue;
                        }
                    }
                    // Address filters are built only for entries with notify unset. They are used
                    // only in the filtered scan, when connect is false.
                    if (!entry.notify) {
                        filters.add(new ScanFilter.Builder().setDeviceAddress(entry.address).build());
                    }
                }
            }

            // Low latency, every match reported, aggressive matching, the most advertisements per
            // filter, and no batching delay, so results arrive as soon as they are seen.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0).build();

            // Counts unconnected entries of the requested kind. It is also 0 if busy is held at
            // that moment, which takes the nothing-to-scan path.
            pendingCount = countPending(connect);
            if (pendingCount == 0) {
                ((BleLogger) logger).onNothingToScan();
                // Returns true without starting a scan, and scanning stays false.
                return true;
            }

            if (deviceMap == null) {
                deviceMap = new HashMap<>();
            }
            if (scanCallback == null) {
                scanCallback = new BleScanCallback(this, deviceMap, 0);
            }
            // Fetched again here: it is null when Bluetooth was off at init.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (connect) {
                bluetoothLeScanner.startScan(null, settings, scanCallback);
            } else {
                // An empty filter list would leave the platform scan unfiltered, so false is
                // returned and nothing is started.
                if (filters.size() <= 0) {
                    return false;
                }
                bluetoothLeScanner.startScan(filters, settings, scanCallback);
            }
            if (scanTimeoutHandler == null) {
                scanTimeoutHandler = new Handler();
            }
            // Each started scan posts its own ScanTask(this, 0) to run after scanTimeoutMs.
            // stopScan removes every pending callback on this handler.
            scanTimeoutHandler.postDelayed(new ScanTask(this, 0), scanTimeoutMs);
            // Set only after the scan and its timeout are in place. On an exception the catch
            // clears it, so the method returns false.
            scanning = true;
        } catch (Exception err) {
            err.printStackTrace();
            this.scanning = false;
        }
        return this.scanning;
    }

    /**
     * Not synchronized. The map is cleared only when a scan is actually stopped, and scanning is
     * always reset in finally, even if stopScan throws. Pending timeouts of the stopped scan are
     * removed, so they cannot end a later scan.
     */
    public final void stopScan() {
        try {
            if (scanTimeoutHandler != null) {
                scanTimeoutHandler.removeCallbacksAndMessages(null);
            }
            if (this.scanCallback != null && BleGattManager.bluetoothAdapter != null) {
                // The platform stopScan needs the same callback object that startScan registered,
                // which scanCallback holds.
                if (bluetoothAdapter.isEnabled() && bluetoothLeScanner != null && this.scanning) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    deviceMap.clear();
                }
            }
            logger.log("scanning stopped");
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            scanning = false;
        }
    }


    /**
     * Stops any scan, then sends the entry's name followed by <OUT> to the command characteristic,
     * but only if the system reports this handle connected. The name comes from findNameByGatt.
     * When that gives null, string concatenation writes the text null before <OUT>.
     */
    public final synchronized void writeOutput(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            stopScan();
            String name = findNameByGatt(gatt);
            BluetoothDevice bleDevice = gatt.getDevice();
            int connectionState = bluetoothManager.getConnectionState(bleDevice,BluetoothProfile.GATT);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                String devAddr = gatt.getDevice().getAddress();
                BluetoothGattCharacteristic cmdCharacteristic = GattUtils.findCharacteristic(gatt, BleUuids.characteristicUuid);
                if (cmdCharacteristic == null) {
                    Log.e(tag,"Unable to find cmd characteristic:" + devAddr + ":" + this.logSuffix);
                    // Without the characteristic, the link is torn down through disconnectGatt and
                    // nothing is written.
                    disconnectGatt(gatt);
                    logger.log("Unable to find cmd characteristic:" + devAddr + ":" + this.logSuffix);
                    return;
                }
                String payload = name + "<OUT>";
                // getBytes encodes with the platform default charset, which is UTF-8 on Android.
                cmdCharacteristic.setValue(payload.getBytes());
                // With a no-response write, a true result from writeCharacteristic only means the
                // write was started, not that the device received it.
                cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean result = gatt.writeCharacteristic(cmdCharacteristic);
                if (!result) {
                    logger.log("Failed to write command:" + devAddr + ":" + this.logSuffix);
                } else {
                    logger.log("write : " + payload + ":" + devAddr + ":" + this.logSuffix);
                    // This always holds for the payload built above. Once the write starts, the
                    // entry's connected flag is cleared, so countPending counts it as pending
                    // again.
                    if (payload.endsWith("<OUT>")) {
                        GattDevice entry = findEntryByGatt(gatt);
                        if (entry != null) {
                            entry.connected = false;
                        }
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Writes devName followed by payload to the entry with that name, if it has a handle the
     * system reports connected. For example, "lamp" with "<OUT>" sends "lamp<OUT>". The loop stops
     * at the first entry with that name unless its characteristic is missing. That entry is
     * disconnected, and the search goes on to a later entry with the same name.
     */
    public final synchronized void writeToDevice(String devName, String payload) {
        try {
            // A <OUT> payload stops any scan first and, once the write starts, clears the entry's
            // connected flag.
            if (payload.equals("<OUT>")) {
                stopScan();
            }
            for (GattDevice entry : entries) {
                if (entry.name.equals(devName)) {
                    BluetoothGatt entryGatt = entry.gatt;
                    if (entryGatt != null) {
                        BluetoothDevice bleDevice = entryGatt.getDevice();
                        int connectionState = bluetoothManager.getConnectionState(bleDevice, BluetoothProfile.GATT);
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            String devAddr = entryGatt.getDevice().getAddress();
                            BluetoothGattCharacteristic cmdCharacteristic = GattUtils.findCharacteristic(entryGatt, BleUuids.characteristicUuid);
                            if (cmdCharacteristic == null) {
                                Log.e(tag, "Unable to find cmd characteristic:" + devAddr + ":" + devName);
                                disconnectGatt(entryGatt);
                                logger.log("Unable to find cmd characteristic:" + devAddr + ":" + devName);
                                continue;
                            }
                            String input = devName + payload;
                            cmdCharacteristic.setValue(input.getBytes());
                            cmdCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            boolean result = entryGatt.writeCharacteristic(cmdCharacteristic);
                            if (!result) {
                                logger.log("Failed to write command:" + devAddr + ":" + devName);
                            } else {
                                logger.log("write : " + input + ":" + devAddr + ":" + devName);
                                if (payload.equals("<OUT>")) {
                                    entry.connected = false;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Returns without adding anything while busy is held, or when findEntry already finds a match.
     * Example: with entry ("a", "A", notify set) present, adding ("a", "B", false) finds it by
     * name alone and adds nothing. A new entry starts with no handle and connected false, so
     * countPending counts it for its kind.
     */
    public final synchronized void addDevice(String name, String address, Boolean notifyOnly) {
        if (busy.get()) {
            return;
        }
        // looked up before the flag is set, findEntry gives up while it is set
        GattDevice entry = findEntry(name, address);
        // While the list changes, the lookups that check this flag give up instead of walking it.
        busy.set(true);

        if (entry == null) {
            GattDevice newEntry = new GattDevice();
            newEntry.name = name;
            newEntry.gatt = null;
            newEntry.address = address;
            newEntry.connected = false;
            newEntry.notify = notifyOnly;
            // ArrayList.add always returns true, so this branch always runs.
            if (entries.add(newEntry)) {
                if (!deviceNames.contains(name)) {
                    deviceNames.add(name);
                }
                addedCount++;
            }
        }
        busy.set(false);
    }


    /**
     * Copies one name per entry in list order, so duplicate names repeat here, unlike deviceNames.
     * It does not claim busy.
     */
    public final ArrayList<String> getDeviceNames() {
        ArrayList<String> result = new ArrayList<>();
        try {
            for (GattDevice e : entries) {
                result.add(e.name);
            }
        } catch(Exception err) {
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the last match in the list: an entry with both this address and this name, or an
     * entry with notify set and this name, whatever its address. The loop does not break, so a
     * later match replaces an earlier one. With entries ("a", "A", notify unset) then ("a", "B",
     * notify set), the query ("a", "A") returns the second. Returns null when nothing matches or
     * busy is held.
     */
    public final GattDevice findEntry(String deviceName, String devAddr) {
        GattDevice entry = null;
        AtomicBoolean anyBusy = busy;
        try {
            if (!anyBusy.compareAndSet(false, true)) {
                return null;
            }
            for (GattDevice e : entries) {
                String eAddr = e.address;
                String eName = e.name;
                if (eAddr.equals(devAddr) && eName.equals(deviceName)) {
                    entry = e;
                } else if (e.notify && eName.equals(deviceName)) {
                    entry = e;
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return entry;
    }

    /**
     * Uses the same address match as findNameByGatt but returns the entry itself. The first entry
     * with a handle for gatt's device wins.
     */
    public final GattDevice findEntryByGatt(BluetoothGatt gatt) {
        GattDevice result = null;
        AtomicBoolean anyBusy = busy;
        try {
            if (!anyBusy.compareAndSet(false, true)) {
                return null;
            }
            for (GattDevice entry : entries) {
                BluetoothGatt entryGatt = entry.gatt;
                if (entryGatt != null) {
                    String devAddr = gatt.getDevice().getAddress();
                    String entryAddr = entryGatt.getDevice().getAddress();
                    if (entryAddr.equals(devAddr)) {
                        result = entry;
                        break;
                    }
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Counts entries whose connected flag is clear and whose notify flag equals notifyOnly, using
     * the flags rather than system state. With two unconnected entries, one with notify set, the
     * call with true returns 1. It also returns 0 while busy is held.
     */
    public final int countPending(Boolean notifyOnly) {
        int result = 0;
        AtomicBoolean anyBusy = busy;
        try {
            if (!anyBusy.compareAndSet(false, true)) {
                return 0;
            }
            for (GattDevice entry : entries) {
                if (!entry.connected && entry.notify == notifyOnly) {
                    result++;
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return result;
    }

    /**
     * Counts by the system's GATT state rather than entry.connected, so a handle that is still
     * connecting is not counted. It returns 0 while busy is held.
     */
    public final int countConnected() {
        int count = 0;
        AtomicBoolean anyBusy = busy;
        try {
            if (!anyBusy.compareAndSet(false, true)) {
                return 0;
            }
            for (GattDevice entry : entries) {
                BluetoothGatt gatt = entry.gatt;
                if (gatt != null) {
                    BluetoothDevice dev = gatt.getDevice();
                    if (dev != null) {
                        int cstate = bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT);
                        if (cstate == BluetoothProfile.STATE_CONNECTED) {
                            count++;
                        }
                    }
                }
            }
            anyBusy.set(false);
        } catch (Exception err) {
            anyBusy.set(false);
            err.printStackTrace();
        }
        return count;
    }

}
