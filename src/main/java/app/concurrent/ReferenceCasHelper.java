package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * threadField and nextField must update fields of WaiterNode. prevField, waiterField and
 * valueField must update fields of PendingFuture.
 */
public final class ReferenceCasHelper extends android.support.v4.media.a_2 {
    public final AtomicReferenceFieldUpdater threadField;
    public final AtomicReferenceFieldUpdater nextField;
    public final AtomicReferenceFieldUpdater prevField;
    public final AtomicReferenceFieldUpdater waiterField;
    public final AtomicReferenceFieldUpdater valueField;

    public ReferenceCasHelper(AtomicReferenceFieldUpdater threadF,
                               AtomicReferenceFieldUpdater nextF,
                               AtomicReferenceFieldUpdater prevF,
                               AtomicReferenceFieldUpdater waiterF,
                               AtomicReferenceFieldUpdater valueF
    ) {
        this.threadField =threadF;
        this.nextField =nextF;
        this.prevField = prevF;
        this.waiterField =waiterF;
        this.valueField =valueF;

    }

    @Override
    public final void c1(WaiterNode node, Thread val) {
        // lazySet makes an ordered write without a full fence, so other threads may see the new
        // value later.
        threadField.lazySet(node, val);
    }

    @Override
    public final void b1(WaiterNode node, WaiterNode val) {
       nextField.lazySet(node, val);
    }

    // Retries the swap while the field still holds the expected value
    @Override
    public final boolean s(PendingFuture future, WaiterNode expect, WaiterNode update) {
        for (;;) {
            if (prevField.compareAndSet(future, expect, update))
                return true;
            if (prevField.get(future) != expect)
                return false;
        }
    }

    @Override
    public final boolean r(PendingFuture future, Object expect, Object update) {
        // Returns false only once the field holds something other than expect. A failed swap while
        // it still matches is retried.
        for (;;) {
            if (valueField.compareAndSet(future, expect, update))
                return true;
            if (valueField.get(future) != expect)
                return false;
        }
    }

    @Override
    public final boolean q(PendingFuture future, ListenerNode expect) {
        // Swaps in TOMBSTONE for expect, with the same retry rule as r.
        ListenerNode update = ListenerNode.TOMBSTONE;
        for (;;) {
            if (waiterField.compareAndSet(future, expect, update))
                return true;
            if (waiterField.get(future) != expect)
                return false;
        }
    }

}
