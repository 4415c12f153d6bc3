package handler;

import android.view.View;
import android.widget.AdapterView;

import widget.DataSelectionListView;
import widget.DataSelectionListener;
import widget.StringTriple;

/**
 * A list's row click: hands the adapter's item at the position to the list's
 * DataSelectionListener.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    public final DataSelectionListView list;
    /** The list's kind, as its DataSelectionListener's: 0 PAM servers, 1 OTP logins. */
    public final int kind;

    public ItemClickHandler(DataSelectionListView list, int kind) {
        this.list = list;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StringTriple item = (StringTriple) list.getAdapter().getItem(position);
        DataSelectionListener listener = list.getOnDataSelectionListener();
        // A list without a listener ignores the tap.
        if (listener != null) {
            listener.onDataSelected(item);
        }
    }
}
