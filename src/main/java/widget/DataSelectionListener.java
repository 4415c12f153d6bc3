package widget;

import android.app.Activity;
import android.content.Intent;

import com.dalreno.key.info.OTPCreateACT;
import com.dalreno.pam.info.PAMCreateACT;

/**
 * What a tap on a list row opens. Kind 1: OTPLoginInfoListACT opens OTPCreateACT; any other
 * kind: PAMSvrInfoListACT opens PAMCreateACT.
 */
public class DataSelectionListener {

    public final int kind;
    public final Object owner;

    public DataSelectionListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void onDataSelected(StringTriple item) {
        Activity activity = (Activity) owner;
        Intent intent;
        switch (kind) {
            case 1:
                // values: reg_dt, system name, login id, cycle time
                intent = new Intent(activity, OTPCreateACT.class);
                intent.putExtra("reg_dt", item.getValue(0));
                intent.putExtra("system_nm", item.getValue(1));
                intent.putExtra("login_id", item.getValue(2));
                intent.putExtra("cycle_time", item.getValue(3));
                break;
            default:
                // PAMCreateACT reads the rest from the row with this reg_dt
                intent = new Intent(activity, PAMCreateACT.class);
                intent.putExtra("reg_dt", item.getValue(0));
        }
        activity.startActivity(intent);
    }
}
