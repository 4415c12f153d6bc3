package result;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalreno.R;

import java.util.ArrayList;

import widget.LabeledRowView;
import widget.StringTriple;

/**
 * Adapter of a list screen: StringTriple items, each shown as a LabeledRowView.
 */
public final class ResultAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<StringTriple> items;

    /** capacity: the number of rows room is made for at first. */
    public ResultAdapter(Context context, int capacity) {
        this.context = context;
        this.items = new ArrayList<StringTriple>(capacity);
    }

    public final void addItem(StringTriple item) {
        items.add(item);
    }

    public final void clearItems() {
        items.clear();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final StringTriple getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        StringTriple item = items.get(position);
        if (convertView instanceof LabeledRowView) {
            // reuse the row; the third label gets the suffix the constructor adds
            LabeledRowView row = (LabeledRowView) convertView;
            row.setLabel(item.getValue(0), 0);
            row.setLabel(item.getValue(1), 1);
            row.setLabel(item.getValue(2) + context.getString(R.string.row_suffix), 2);
            return row;
        }
        return new LabeledRowView(context, item);
    }
}
