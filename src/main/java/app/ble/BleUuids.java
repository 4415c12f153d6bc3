/*
 * Holds the command characteristic UUID that BleGattManager's writes look up; another UUID is only
 * parsed.
 */
package app.ble;

import java.util.UUID;

public abstract class BleUuids {
    public static final String characteristicUuid;

    static {
        // service uuid, only parsed
        UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
        characteristicUuid = "0783B03E-8535-B5A0-7140-A304D2495CBA";
    }
}
