/*
 * Array adapter that styles each row view, new or recycled, with blue 15 sp text on white on every
 * getView call.
 */
package app.setting.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * This class shows its items as blue text on a white background.
 */
public final class BlueTextAdapter extends ArrayAdapter{

    public BlueTextAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter already requires this resource's root to be a TextView when no field id is
        // given, so the casts below hold.
        View view = super.getView(position, convertView, parent);
        ((TextView) view).setTextColor(Color.BLUE);
        ((TextView) view).setTextSize(15);
        ((TextView) view).setBackgroundColor(Color.WHITE);

        return view;
    }
}
