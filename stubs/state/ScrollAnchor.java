// A small working stand-in for recyclerview's prefetch task, which recyclerview keeps package-private,
// written from the project's callers (state.OrderingComparator, mode 1).
package state;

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
