package widget;

import android.view.View;
import android.widget.AdapterView;

import com.dalreno.common.setting.BLEDeviceScanACT;

/**
 * Spinner listener of BLEDeviceScanACT; kind picks the spinner. Kind 2 is the server name: the
 * chosen name becomes the user key, and its stored devices are loaded and scanned for.
 */
public final class SpinnerSelectAction implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final BLEDeviceScanACT activity;

    public SpinnerSelectAction(int kind, BLEDeviceScanACT activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try {
            switch (kind) {
                case 2: {
                    Object item = parent.getItemAtPosition(pos);
                    if (item == null) {
                        break;
                    }
                    activity.userKey = item.toString();
                    activity.refreshDeviceList(activity.userKey);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // DO NOTHING
    }
}
