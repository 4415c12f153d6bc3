/*
 * Robolectric tests of the BLE flow. They cover the scan screen, which lists and saves the devices
 * of a server, and the code screens, which connect to stored devices over GATT and write code
 * lines and <OUT> lines. Helpers grant permissions and switch the shadow adapter on or off, store
 * servers and logins through AppFixture, feed fake results into the one running scan, and drive a
 * GATT connection by hand. Each test first calls AppFixture.resetBle. Idling the looper moves
 * timed work forward, such as scan ends, RSSI checks and the exit after back.
 */
package app.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalreno.R;
import com.dalreno.common.setting.BLEDeviceScanACT;
import com.dalreno.key.info.OTPCreateACT;
import com.dalreno.pam.info.PAMCreateACT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import app.callback.BleLogger;
import app.db.AccountRecord;
import app.ota.OtaKeyGenerator;

import com.dalreno.AppFixture;

import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleDeliveryTest {

    /**
     * The secret shared by every stored server; the tests only pass it on and compare the results
     * with codes from OtaKeyGenerator.
     */
    static final String KEY = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";
    /**
     * The address of the device the code-screen tests reach; pamScreen also stores it as Srv1's
     * device.
     */
    static final String ADDR = "AA:BB:CC:DD:EE:01";
    /**
     * Stored by login(); the OTP line is built with it, and the line-number test shows that an
     * empty number gives a different line.
     */
    static final String PHONE = "01012345678";

    @Before
    public void reset() {
        AppFixture.resetBle();
    }

    /**
     * With granted false, no permission is given, which the permission test relies on; on only
     * sets the default adapter's enabled state.
     */
    private static void bluetooth(boolean granted, boolean on) {
        if (granted) {
            // Both the location and Bluetooth/admin permissions and the connect, scan and
            // advertise ones are granted, so whichever set the checks ask for is present.
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static void server(String name) {
        // The name is passed twice, so the server's key equals its name; pamScreen relies on this
        // when it sends reg_dt "Srv1".
        AppFixture.server(name, name, KEY, "60");
    }

    private static void login() {
        // An OTP login for system Sys1 with a 60-second cycle, followed by the phone number that
        // the OTP line needs.
        AppFixture.login("20240101000000001", "Sys1", "kim", "60");
        db().updatePhoneNo(PHONE);
    }

    /** The one scan running now: its callback. */
    private static ScanCallback scan() {
        // Copies the shadow scanner's callbacks; exactly one running scan is asserted, so a test
        // that started two scans, or none, fails here.
        ArrayList<ScanCallback> running =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, running.size());
        return running.get(0);
    }

    private static BluetoothDevice found(ScanCallback scan, String address, String name, int rssi) {
        // An empty byte array gives a scan record with no advertised fields.
        return found(scan, address, name, rssi, new byte[0]);
    }

    private static BluetoothDevice found(ScanCallback scan, String address, String name, int rssi, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the timestamp is 0.
        scan.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
        return device;
    }

    /** An advertisement with manufacturer data 0x3030 holding the text. */
    private static byte[] maker(String text) {
        byte[] data = text.getBytes();
        byte[] record = new byte[data.length + 4];
        // The AD length counts the type byte, the two company ID bytes and the text: "DalreNoSrv1"
        // has 11 bytes, so the length is 14, in a 15-byte array.
        record[0] = (byte) (data.length + 3);
        // 0xFF is the manufacturer-specific data type, followed by the company ID in two bytes.
        record[1] = (byte) 0xFF;
        record[2] = 0x30;
        record[3] = 0x30;
        System.arraycopy(data, 0, record, 4, data.length);
        return record;
    }

    /** The stored device advertises and is connected by the system, before the GATT chain runs. */
    private static BluetoothGatt reached(String name, String uuid) {
        // An RSSI of -50 is well above -80, the level the threshold test shows a device is kept
        // at.
        BluetoothDevice device = found(scan(), ADDR, name, -50);
        // get(0) requires the code to have called connectGatt already, in answer to the scan
        // result above.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only the characteristic's UUID varies, so a test can pass a random one to leave out the
        // command characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Registers the device as GATT-connected with the shadow BluetoothManager; no callback has
        // fired yet.
        shadowOf(app().getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        return gatt;
    }

    /** The stored device advertises, connects, and runs MTU, discovery and the characteristic check. */
    private static BluetoothGatt connect(String name, String uuid) {
        BluetoothGatt gatt = reached(name, uuid);
        // Reporting the connected state starts the code's chain. The tests assert writes right
        // after this call without idling, so the MTU, discovery and check steps all run inside it.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private static BluetoothGatt connect(String name) {
        return connect(name, BleUuids.characteristicUuid);
    }

    private static String written(BluetoothGatt gatt) {
        // The shadow keeps only the latest write, so earlier lines are checked through the log
        // instead.
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    private static ArrayList<String> logged(String what) {
        ArrayList<String> lines = new ArrayList<>();
        // Reads Robolectric's captured log for the BleLogger tag and keeps the messages that
        // contain the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BleLogger")) {
            if (item.msg.contains(what)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private static PAMCreateACT pamScreen() {
        settings("kr", "N", "all", "N", "Y", "80");
        server("Srv1");
        // The device is stored unchecked ("N"), yet the code screen still connects to it in the
        // tests below.
        db().replaceDeviceInfo("Srv1", ADDR, "N");
        return start(PAMCreateACT.class,
                new Intent(app(), PAMCreateACT.class).putExtra("reg_dt", "Srv1"));
    }

    @Test
    public void scanScreenListsStoredAndFoundDevicesAndSavesThemYN() {
        bluetooth(true, true);
        server("Srv1");
        db().replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:02", "Y");
        db().replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:03", "N");
        BLEDeviceScanACT a = start(BLEDeviceScanACT.class);
        ShadowLooper.idleMainLooper();
        // The spinner preselects the only server; its stored devices show "- dbm" until a scan
        // reports them, and each is checked by its stored Y or N.
        assertEquals("Srv1", a.spinner.getSelectedItem());
        assertEquals("[AA:BB:CC:DD:EE:02 (- dbm), AA:BB:CC:DD:EE:03 (- dbm)]", a.deviceItems.toString());
        assertTrue(a.deviceList.isItemChecked(0));
        assertFalse(a.deviceList.isItemChecked(1));

        ScanCallback scan = scan();
        // The name "Other" is not the selected server, so this result adds nothing; the same
        // address is then listed once it reports "Srv1".
        found(scan, ADDR, "Other", -60);
        found(scan, ADDR, "Srv1", -60);
        // A stored address that is found again gets its RSSI in place, and a new device is
        // appended at the end.
        found(scan, "AA:BB:CC:DD:EE:03", "Srv1", -70);
        assertEquals("[AA:BB:CC:DD:EE:02 (- dbm), AA:BB:CC:DD:EE:03 (-70 dbm), AA:BB:CC:DD:EE:01 (-60 dbm)]",
                a.deviceItems.toString());

        // Saving stores every listed row as Y or N by its check. The appended device comes out as
        // Y, while EE:03 keeps N.
        a.findViewById(R.id.save).performClick();
        assertEquals(text(R.string.dlg_info_ble_info), toast());
        // A TreeSet sorts the rows, so the check does not depend on the order the database returns
        // them.
        TreeSet<String> stored = new TreeSet<>();
        for (AccountRecord d : db().getDeviceInfos("Srv1")) {
            stored.add(d.deviceAddr + "=" + d.isEmbed);
        }
        assertEquals("[AA:BB:CC:DD:EE:01=Y, AA:BB:CC:DD:EE:02=Y, AA:BB:CC:DD:EE:03=N]", stored.toString());
    }

    @Test
    public void deleteAllAsksThenDeletesAndRefreshScansAgain() {
        bluetooth(true, true);
        server("Srv1");
        db().replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:02", "Y");
        BLEDeviceScanACT a = start(BLEDeviceScanACT.class);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.ble_all_delete).performClick();
        // The delete happens only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.dlg_info_ble_deleted), toast());
        // Summing the two sizes asserts that both the stored rows and the listed rows are gone.
        assertEquals(0, db().getDeviceInfos("Srv1").size() + a.deviceItems.size());
        // Deleting all also stops the scan; refresh then starts one, and scan() asserts it is the
        // only one running.
        assertFalse(BleScanner.instance.scanning);

        a.findViewById(R.id.ble_refresh).performClick();
        assertTrue(BleScanner.instance.scanning);
        scan();
    }

    @Test
    public void anotherServerShowsItsOwnDevicesCheckedAsStored() {
        bluetooth(true, true);
        server("Srv1");
        server("Srv2");
        db().replaceDeviceInfo("Srv1", "AA:BB:CC:DD:EE:02", "Y");
        db().replaceDeviceInfo("Srv2", "AA:BB:CC:DD:EE:03", "N");
        BLEDeviceScanACT a = start(BLEDeviceScanACT.class);
        ShadowLooper.idleMainLooper();
        // Choosing the second server reloads the list with only that server's devices; its stored
        // N leaves row 0 unchecked.
        a.spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("[AA:BB:CC:DD:EE:03 (- dbm)]", a.deviceItems.toString());
        assertFalse(a.deviceList.isItemChecked(0));
    }

    @Test
    public void missingPermissionOrBluetoothOffReachesTheUser() {
        // No bluetooth() call has been made yet, so no permission is granted.
        server("Srv1");
        start(BLEDeviceScanACT.class);
        assertEquals(text(R.string.ble_msg_permission_denied), toast());

        bluetooth(true, false);
        start(BLEDeviceScanACT.class);
        assertEquals(text(R.string.ble_msg_bluetooth_disabled), toast());
        pamScreen();
        assertEquals(text(R.string.ble_msg_bluetooth_disabled), toast());
        // On the disabled-Bluetooth path the code screen leaves the manager's logger at kind 29,
        // the same number that prefixes its write log lines.
        assertEquals(29, ((BleLogger) BleGattManager.instance.logger).kind);
    }

    @Test
    public void pamCodeReachesTheReadyDeviceAndBackSendsOut() {
        bluetooth(true, true);
        login();
        PAMCreateACT a = pamScreen();
        // The stored device's server name is registered with the GATT manager as soon as the
        // screen starts.
        assertEquals("[Srv1]", BleGattManager.instance.getDeviceNames().toString());
        BluetoothGatt gatt = connect("Srv1");
        // Each line is the server name, the code, a space and the names: the PAM line ends with
        // the server name, and the OTP line ends with the login's system and id.
        String pam = "Srv1" + OtaKeyGenerator.generateCode(KEY, "60") + " Srv1";
        String otp = "Srv1" + OtaKeyGenerator.createKey("kim", PHONE, "60") + " Sys1 kim";
        // Both lines go out on connect, PAM first, so the latest write is the OTP line.
        assertEquals("[[29] write : " + pam + ":" + ADDR + ":Srv1, [29] write : " + otp + ":" + ADDR + ":Srv1]",
                logged("write : ").toString());
        assertEquals(otp, written(gatt));

        a.onBackPressed();
        // The looper is advanced 500 ms so that the exit work posted by back has run before the
        // <OUT> line, the closed GATT and the finishing screen are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Srv1<OUT>", written(gatt));
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nextCycleWritesAgainToTheStillConnectedDeviceWithoutAddingItTwice() {
        bluetooth(true, true);
        PAMCreateACT a = pamScreen();
        connect("Srv1");
        // Idling first lets the work posted by the connection finish before the next cycle starts.
        ShadowLooper.idleMainLooper();
        a.startCountdown();
        // After the new cycle the device name is still listed only once.
        assertEquals("[Srv1]", BleGattManager.instance.getDeviceNames().toString());
        assertEquals(2, logged("write : ").size());
    }

    @Test
    public void otpCodeReachesTheReadyDevice() {
        bluetooth(true, true);
        settings("kr", "N", "all", "N", "Y", "80");
        login();
        // The device is stored under the system name, which is the name the OTP screen connects
        // for.
        db().replaceDeviceInfo("Sys1", ADDR, "N");
        // The same extras DataSelectionListener sends for an OTP row.
        start(OTPCreateACT.class, new Intent(app(), OTPCreateACT.class).putExtra("reg_dt", "20240101000000001")
                .putExtra("system_nm", "Sys1").putExtra("login_id", "kim").putExtra("cycle_time", "60"));
        BluetoothGatt gatt = connect("Sys1");
        assertEquals("Sys1" + OtaKeyGenerator.createKey("kim", PHONE, "60") + " Sys1 kim", written(gatt));
    }

    @Test
    public void deviceBelowTheThresholdGetsOutAndIsDisconnected() {
        bluetooth(true, true);
        pamScreen();
        BluetoothGatt gatt = connect("Srv1");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        shadowOf(gatt).setRssi(-80);
        // A second of looper time lets the periodic RSSI check run: at -80 the device stays
        // connected.
        looper.idleFor(Duration.ofMillis(1000));
        assertFalse(shadowOf(gatt).isClosed());
        shadowOf(gatt).setRssi(-81);
        // At -81 the device gets <OUT> and its GATT is closed, so -80 is the lowest RSSI that is
        // kept.
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals("Srv1<OUT>", written(gatt));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void gattChecksStopADeviceWithoutTheCommandCharacteristic() {
        bluetooth(true, true);
        pamScreen();
        // With a random UUID, the command characteristic is missing after discovery: the GATT is
        // closed, nothing is written and the entry is not marked connected.
        BluetoothGatt gatt = connect("Srv1", UUID.randomUUID().toString());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, logged("write : ").size());
        assertFalse(BleGattManager.instance.entries.get(0).connected);
    }

    @Test
    public void scanScreenListsOnlyTheWholeTargetName() {
        bluetooth(true, true);
        server("Srv1");
        BLEDeviceScanACT a = start(BLEDeviceScanACT.class);
        ShadowLooper.idleMainLooper();
        // The device names are not the server's here; the advertised maker text decides, and the
        // shorter text, a prefix of the longer one, is not listed.
        found(scan(), "AA:BB:CC:DD:EE:04", "BleuIO_1", -60, maker("DalreNoSrv"));
        found(scan(), "AA:BB:CC:DD:EE:05", "BleuIO_2", -60, maker("DalreNoSrv1"));
        assertEquals("[AA:BB:CC:DD:EE:05 (-60 dbm)]", a.deviceItems.toString());
    }

    @Test
    public void refreshedScanRunsItsWholeTimeAndAClosedScreenLetsTheScannerGo() {
        bluetooth(true, true);
        server("Srv1");
        ActivityController<BLEDeviceScanACT> c = Robolectric.buildActivity(BLEDeviceScanACT.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The first scan starts at setup and the refresh starts a second one at 6 s. At 12 s the
        // second scan is still running, and by 17 s it has ended, so it lasts more than 6 s and at
        // most 11 s.
        looper.idleFor(Duration.ofSeconds(6));
        c.get().findViewById(R.id.ble_refresh).performClick();
        looper.idleFor(Duration.ofSeconds(6));
        assertTrue("the first scan's stop must not end the new one", BleScanner.instance.scanning);
        looper.idleFor(Duration.ofSeconds(5));
        assertFalse(BleScanner.instance.scanning);

        c.get().findViewById(R.id.ble_refresh).performClick();
        // Destroying the screen during a scan stops the scan and clears the scanner's logger; the
        // next screen's scanCallback then becomes the logger.
        c.pause().stop().destroy();
        assertFalse(BleScanner.instance.scanning);
        assertNull(BleScanner.instance.logger);
        BLEDeviceScanACT next = start(BLEDeviceScanACT.class);
        assertSame(next.scanCallback, BleScanner.instance.logger);
    }

    @Test
    public void bluetoothTurnedOnAfterTheFirstStartScans() {
        bluetooth(true, false);
        // with BLE scanning not always available, an adapter that is off has no scanner
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        // Both screens start while Bluetooth is off, so neither scanner runs.
        PAMCreateACT pam = pamScreen();
        BLEDeviceScanACT a = start(BLEDeviceScanACT.class);
        ShadowLooper.idleMainLooper();
        assertFalse(BleScanner.instance.scanning || BleGattManager.instance.scanning);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once the adapter is on, each screen scans through its own button: refresh on the scan
        // screen and btn_progress on the code screen.
        a.findViewById(R.id.ble_refresh).performClick();
        assertTrue(BleScanner.instance.scanning);
        pam.findViewById(R.id.btn_progress).performClick();
        assertTrue(BleGattManager.instance.scanning);
    }

    @Test
    public void failedMtuExchangeStillMakesTheDeviceReady() {
        bluetooth(true, true);
        pamScreen();
        BluetoothGatt gatt = reached("Srv1", BleUuids.characteristicUuid);
        // The MTU exchange is reported as failed at the default 23; the chain still readies the
        // device and writes the first line.
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE);
        assertTrue(BleGattManager.instance.entries.get(0).connected);
        assertTrue(written(gatt).startsWith("Srv1"));
    }

    @Test
    public void codeLineForALoginIsWrittenWithoutALineNumberAndTheNumberIsReadLater() {
        bluetooth(true, true);
        // The login is stored without updatePhoneNo, so the first OTP line is built with an empty
        // phone number.
        AppFixture.login("20240101000000001", "Sys1", "kim", "60");
        PAMCreateACT a = pamScreen();
        BluetoothGatt gatt = connect("Srv1");
        assertEquals("Srv1" + OtaKeyGenerator.createKey("kim", "", "60") + " Sys1 kim", written(gatt));

        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
        // Once the telephony shadow reports a line number, writeStatus stores it in the settings
        // and writes the line again with it.
        a.writeStatus("Srv1");
        assertEquals(PHONE, db().getSettings().phoneNo);
        assertEquals("Srv1" + OtaKeyGenerator.createKey("kim", PHONE, "60") + " Sys1 kim", written(gatt));
    }

    @Test
    public void lookupsPassOverABrokenOrDisconnectedEntry() {
        bluetooth(true, true);
        pamScreen();
        BluetoothGatt gatt = connect("Srv1");
        BleGattManager manager = BleGattManager.instance;

        GattDevice broken = new GattDevice();
        broken.name = "Srv2";
        broken.notify = false;
        manager.entries.add(0, broken);
        assertNull(manager.findEntry("Srv1", ADDR));
        manager.entries.remove(broken);
        assertSame(manager.entries.get(0), manager.findEntry("Srv1", ADDR));

        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:09");
        // An unconnected entry for another name and address is put first; findDeviceName still
        // maps the connected GATT's device to Srv1.
        manager.entries.add(0, new GattDevice("Srv2", other.connectGatt(app(), false, new BluetoothGattCallback() {})));
        assertEquals("Srv1", manager.findDeviceName(gatt.getDevice()));
    }

    @Test
    public void outWrittenToADeviceClearsItsConnectedFlag() {
        bluetooth(true, true);
        PAMCreateACT a = pamScreen();
        BluetoothGatt gatt = connect("Srv1");
        GattDevice entry = BleGattManager.instance.entries.get(0);
        // updateStatuses sends <OUT> to the connected device and clears its entry's connected
        // flag.
        a.updateStatuses();
        assertEquals("Srv1<OUT>", written(gatt));
        assertFalse(entry.connected);

        entry.connected = true;
        // With the flag set back, a direct writeOutput call clears it on its own.
        BleGattManager.instance.writeOutput(gatt);
        assertEquals("Srv1<OUT>", written(gatt));
        assertFalse(entry.connected);
    }
}
