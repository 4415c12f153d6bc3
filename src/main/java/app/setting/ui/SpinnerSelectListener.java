/*
 * Maps a spinner position to a code stored on the SetUpdateACT screen, with option choosing the
 * setting: 0 vibrationMode, 1 authMethod, 2 scope, and any other value bleEnabled. Positions past
 * the listed ones fall to each inner default, so extra entries reuse the last code. The BLE branch
 * also shows or hides the BLE button and threshold input to match the chosen value.
 */
package app.setting.ui;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

import com.dalreno.R;
import com.dalreno.common.setting.SetUpdateACT;

import app.AppHelper;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    public final SetUpdateACT activity;
    public final int option;

    public SpinnerSelectListener(SetUpdateACT activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    /**
     * Spinner also calls this for its initial selection, so the activity fields are set, and the
     * fingerprint toast can appear, without user input.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (option) {
            // Written first but taken only for options other than 0, 1 and 2.
            default: {
                switch (pos) {
                    case 0: {
                        activity.bleEnabled = "N";
                        activity.bleButton.setVisibility(View.GONE);
                        // INVISIBLE keeps the threshold input's layout space, while GONE removes
                        // the button's.
                        activity.thresholdInput.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default: {
                        // Position 1 or higher asks for BLE, which is granted only when the device
                        // reports both Bluetooth and Bluetooth LE; lacking either gives the same
                        // result as position 0.
                        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                            activity.bleEnabled = "N";
                            activity.bleButton.setVisibility(View.GONE);
                            activity.thresholdInput.setVisibility(View.INVISIBLE);

                        } else if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            activity.bleEnabled = "N";
                            activity.bleButton.setVisibility(View.GONE);
                            activity.thresholdInput.setVisibility(View.INVISIBLE);

                        } else {
                            activity.bleEnabled = "Y";
                            activity.bleButton.setVisibility(View.VISIBLE);
                            activity.thresholdInput.setVisibility(View.VISIBLE);

                        }
                        break;
                    }
                }

                break;
            }
            case 2: {
                switch (pos) {
                    case 0: {
                        activity.scope = "all";
                        break;
                    }
                    case 1: {
                        activity.scope = "vc";
                        break;
                    }
                    // Example: pos 2 and any higher index map to "ota".
                    default: {
                        activity.scope = "ota";
                        break;
                    }
                }
                break;
            }

            case 1: {
                switch (pos) {
                    case 0: {
                        activity.authMethod = "N";
                        break;
                    }
                    case 1: {
                        activity.authMethod = "Y";
                        break;
                    }
                    // Any pos of 2 or more selects "FP" and shows a toast each time it is
                    // selected.
                    default: {
                        activity.authMethod = "FP";
                        AppHelper.showToast(activity,activity.getString(R.string.fingerprint_msg));
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (pos) {
                    case 0: {
                        activity.vibrationMode = "N";
                        break;
                    }
                    // pos 0 gives "N"; every other position gives "Y".
                    default: {
                        activity.vibrationMode = "Y";
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * When the selection clears, each activity field keeps its last value.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // DO NOTHING
    }
}
