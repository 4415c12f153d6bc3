/*
 * Holds a device's name, its signal reading as text, and a selection flag that starts true;
 * toString builds the row label.
 */
package app.setting.ui;

import java.io.Serializable;

/**
 *  A scanned device entry with its signal strength.
 */
public final class DeviceItem implements Serializable {
    public String name;
    public String rssi;
    public boolean selected;

    public DeviceItem(String name,String rssi) {
        this.name = name;
        this.rssi =rssi;
        this.selected=true;
    }

    @Override
    public String toString() {
        // Example: name "Door" and rssi "-70" give "Door (-70 dbm)"; a null field prints as
        // "null".
        return name +" ("+rssi+" dbm)";
    }
}
