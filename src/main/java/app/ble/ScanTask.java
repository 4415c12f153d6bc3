/*
 * Stops the manager's scan when run; mode 0 does only that, while any other mode also logs
 * completion and reports the finish to the BleLogger.
 */
package app.ble;

import app.callback.BleLogger;

public final class ScanTask implements Runnable {
    public final int mode;
    public final BleGattManager manager;

    public ScanTask(BleGattManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (mode) {
            default: {
                manager.logger.log("initBle() - Scan completed !!!!!!!");
                // stopScan runs first, so onScanFinished reports a scan that has already been
                // stopped.
                manager.stopScan();
                ((BleLogger) manager.logger).onScanFinished();
                break;
            }
            case 0: {
                manager.stopScan();
                break;
            }
        }
    }
}
