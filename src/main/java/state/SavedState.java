/*
 * Saves a sparse map from int keys to Parcelables on top of the parent view state, writing a
 * count, then a key array, then a value array, and reading them back in that same order.
 */
package state;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.customview.view.AbsSavedState;

public final class SavedState extends AbsSavedState {

  public SparseArray parcelables;

  public SavedState(Parcelable superState) {
    super(superState);
  }

  public SavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    // The reads must follow the order of writeToParcel: count, keys, values.
    int count = in.readInt();
    int[] keys = new int[count];
    in.readIntArray(keys);
    Parcelable[] parcels = in.readParcelableArray(loader);
    this.parcelables = new SparseArray(count);

    for (int index = 0; index < count; ++index) {
      // SparseArray keeps its keys ascending, and keyAt writes them in that order, so each append
      // adds at the end.
      this.parcelables.append(keys[index], parcels[index]);
    }

  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // A null map is written as count 0, so reading it back gives an empty SparseArray, not null.
    int count = this.parcelables != null ? this.parcelables.size() : 0;
    dest.writeInt(count);
    int[] keys = new int[count];
    Parcelable[] parcels = new Parcelable[count];

    for (int index = 0; index < count; ++index) {
      keys[index] = this.parcelables.keyAt(index);
      parcels[index] = (Parcelable) this.parcelables.valueAt(index);
    }

    dest.writeIntArray(keys);
    dest.writeParcelableArray(parcels, flags);
  }

  public static final Creator<SavedState> CREATOR = new SavedStateCreator();

}
