// A small working stand-in for outside code that no registry serves under this name (Z.ScrollAnchor),
// written from the project's callers (state.OrderingComparator, mode 1).
package Z;

import androidx.recyclerview.widget.RecyclerView;

/*
* One scroll target: the RecyclerView it belongs to, whether it runs at once, its priority and its
* distance.
*/
public final class ScrollAnchor {

    public RecyclerView recyclerView;
    public boolean immediate;
    public int priority;
    public int distance;
}
