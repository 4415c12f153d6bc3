package state;

import android.os.Parcel;
import android.os.Parcelable;

/*
* Parcel creator of state.SavedState. As a ClassLoaderCreator it hands the caller's class
* loader on to SavedState(Parcel, ClassLoader), which reads the stored parcelables with it.
*/
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedState> {

    @Override
    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
        // Without a loader the app's own loader is used, so the app's parcelables can be found.
        return new SavedState(in, loader != null ? loader : SavedState.class.getClassLoader());
    }

    @Override
    public SavedState createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public SavedState[] newArray(int size) {
        return new SavedState[size];
    }
}
