package state;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

public final class OrderingComparator implements Comparator {

    public final int mode;

    /**
     * Creates a new OrderingComparator of given mode.
     * Mode 0 orders views by Z, mode 1 orders ScrollAnchor entries,
     * any other mode orders views by their top.
     */
    public OrderingComparator(int mode) {
        this.mode = mode;
    }


    /**
     * Mode 0 puts higher Z first; every other mode puts the smaller top first.
     */
    public final int compareViews(View view1, View view2) {

        switch (mode) {

            case 0:
                float z1 = ViewCompat.getZ(view1);
                float z2 = ViewCompat.getZ(view2);
                // Explicit comparisons avoid truncating a float difference to int; a NaN Z
                // compares equal to anything.
                if (z1 > z2) {
                    return -1;
                }
                if (z1 < z2) {
                    return 1;
                }
                return 0;

            default:
                // A view with top 10 sorts before one with top 40, since 10 - 40 = -30.
                return view1.getTop() - view2.getTop();
        }
    }

    @Override
    public final int compare(Object object1, Object object2) {
        switch (mode) {

            case 1:
                ScrollAnchor a = (ScrollAnchor) object1;
                ScrollAnchor b = (ScrollAnchor) object2;
                RecyclerView recyclerView = a.recyclerView;

                // Entries without a RecyclerView come last.
                if ((recyclerView == null) != (b.recyclerView == null)) {
                    // When exactly one entry lacks a RecyclerView, that entry sorts after the
                    // other.
                    return ((recyclerView == null) ? 1 : -1);
                }

                // Immediate entries come before the others.
                if (a.immediate != b.immediate) {
                    return a.immediate ? -1 : 1;
                }

                // Higher priority comes first.
                if (a.priority != b.priority) {
                    // Reversed subtraction puts higher priority first: priorities 5 and 2 give 2 -
                    // 5 = -3, so 5 sorts first.
                    return b.priority - a.priority;
                }

                // Smaller distance comes first.
                int distanceDifference = a.distance - b.distance;
                // Distances 3 and 8 give -5, so the nearer entry sorts first.
                return (distanceDifference != 0) ? distanceDifference : 0;
        }

        // Every mode other than 1 expects both arguments to be Views; anything else throws
        // ClassCastException.
        View view1 = (View) object1;
        View view2 = (View) object2;

        return compareViews(view1, view2);
    }

}
