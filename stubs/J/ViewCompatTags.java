// A small working stand-in for outside code that no registry serves under this name (J.ViewCompatTags),
// written from the project's callers (state.OrderingComparator).
package J;

import android.view.View;

import java.util.WeakHashMap;

/*
* Values kept per view; the map holds its views weakly, so a view that is gone drops out.
*/
public final class ViewCompatTags {

    public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();
}
