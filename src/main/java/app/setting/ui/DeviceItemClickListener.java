/*
 * Keeps each DeviceItem's selected flag in step with its row in the scan activity's device list
 * when a row is clicked.
 */
package app.setting.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.dalreno.common.setting.BLEDeviceScanACT;

public final class DeviceItemClickListener implements AdapterView.OnItemClickListener{

    public final BLEDeviceScanACT bleDeviceActivity;

    public DeviceItemClickListener(BLEDeviceScanACT bleDeviceActivity) {
        this.bleDeviceActivity = bleDeviceActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        Log.i("BLEDeviceScanACT", "onItemClick: " + pos);
        // The row view must be a CheckedTextView or this cast throws; the item at pos gets the
        // inverse of the check state read here.
        boolean checked = ((CheckedTextView) view).isChecked();
        ((DeviceItem) bleDeviceActivity.deviceList.getItemAtPosition(pos)).selected = !checked;

    }
}
