// A small working stand-in for outside code that no registry serves under this name (J.ViewSupport),
// written from the project's callers (state.OrderingComparator).
package J;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewSupport {

    /**
     * The view's depth (elevation + translationZ), through androidx's ViewCompat.
     */
    public static float getZ(View view) {
        return ViewCompat.getZ(view);
    }
}
