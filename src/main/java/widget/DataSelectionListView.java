/*
 * A ListView that stores a DataSelectionListener for other code to read back, and that works with
 * its adapter as a BaseAdapter.
 */
package widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A custom {@link ListView} that supports {@link DataSelectionListener}.
 */
public final class DataSelectionListView extends ListView {

  public DataSelectionListener onDataSelectionListener;


  public DataSelectionListView(Context context) {
      super(context);
  }

  public DataSelectionListener getOnDataSelectionListener() {
      return onDataSelectionListener;
  }

  @Override
  public BaseAdapter getAdapter() {
      // If the adapter is not a BaseAdapter, this throws ClassCastException; a null adapter is
      // returned as null.
      return (BaseAdapter) super.getAdapter();
  }

  public void setAdapter(BaseAdapter adapter) {
      // The cast picks the superclass setAdapter(ListAdapter), so this method does not call
      // itself.
      setAdapter((ListAdapter) adapter);
  }

  public void setOnDataSelectionListener(DataSelectionListener onDataSelectionListener) {
      this.onDataSelectionListener = onDataSelectionListener;
  }
}
