// A small working stand-in for outside code that no registry serves under this name (P.AbsSavedState),
// written from the project's callers (state.SavedState); it hands on to androidx.customview's AbsSavedState.
package P;

import android.os.Parcel;
import android.os.Parcelable;

/*
* Saved state that keeps its parent's state; androidx's AbsSavedState writes and reads it.
*/
public abstract class AbsSavedState extends androidx.customview.view.AbsSavedState {

    public AbsSavedState(Parcelable superState) {
        super(superState);
    }

    public AbsSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
