package app.ble;

/**
 * Receives the status lines of the BLE manager and scanner. app.callback.BleLogger is the one
 * implementation; the screens' callbacks are reached through it.
 */
public interface StatusReporter {

    /**
     * One status line of the BLE code.
     */
    void log(String message);
}
