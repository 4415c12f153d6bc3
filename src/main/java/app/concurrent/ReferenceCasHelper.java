/*
 * Implements the AppHelper field hooks for waiter nodes and pending futures through five
 * reflective reference updaters passed in at construction. The two put methods write waiter-node
 * fields with lazySet. The three cas methods each try one compare-and-set and keep looping until
 * it succeeds or a read shows the field no longer holds the expected reference. casListeners
 * always installs ListenerNode.TOMBSTONE rather than a caller-supplied value.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.AppHelper;

/**
 * threadField and nextField must update fields of WaiterNode. waitersField, listenersField and
 * valueField must update fields of PendingFuture.
 */
public final class ReferenceCasHelper extends AppHelper {
    public final AtomicReferenceFieldUpdater threadField;
    public final AtomicReferenceFieldUpdater nextField;
    public final AtomicReferenceFieldUpdater waitersField;
    public final AtomicReferenceFieldUpdater listenersField;
    public final AtomicReferenceFieldUpdater valueField;

    /**
     * Stores the updaters as given; a reflective updater used on an object of the wrong class
     * throws ClassCastException when called.
     */
    public ReferenceCasHelper(AtomicReferenceFieldUpdater threadF,
                               AtomicReferenceFieldUpdater nextF,
                               AtomicReferenceFieldUpdater waitersF,
                               AtomicReferenceFieldUpdater listenersF,
                               AtomicReferenceFieldUpdater valueF
    ) {
        this.threadField =threadF;
        this.nextField =nextF;
        this.waitersField = waitersF;
        this.listenersField =listenersF;
        this.valueField =valueF;

    }

    @Override
    public final void putThread(WaiterNode node, Thread val) {
        // lazySet is an ordered store: earlier writes are not reordered after it, but other
        // threads are not guaranteed to see the value at once, as they would after a volatile set.
        threadField.lazySet(node, val);
    }

    @Override
    public final void putNext(WaiterNode node, WaiterNode val) {
       nextField.lazySet(node, val);
    }

    // Retries the swap while the field still holds the expected value
    @Override
    public final boolean casWaiters(PendingFuture future, WaiterNode expect, WaiterNode update) {
        for (;;) {
            // Example: field holds A, expect A, update B: the swap succeeds and true is returned;
            // if another thread already stored C, the swap fails, the read sees C != A, and false
            // is returned.
            if (waitersField.compareAndSet(future, expect, update))
                return true;
            if (waitersField.get(future) != expect)
                return false;
        }
    }

    @Override
    public final boolean casValue(PendingFuture future, Object expect, Object update) {
        for (;;) {
            // Both the swap and the recheck compare by reference identity (==), not equals, so an
            // equal but distinct object counts as a mismatch.
            if (valueField.compareAndSet(future, expect, update))
                return true;
            if (valueField.get(future) != expect)
                return false;
        }
    }

    @Override
    public final boolean casListeners(PendingFuture future, ListenerNode expect) {
        // Swaps in TOMBSTONE for expect, with the same retry rule as casValue.
        for (;;) {
            // A null expect is allowed and matches only while the field is still null.
            if (listenersField.compareAndSet(future, expect, ListenerNode.TOMBSTONE))
                return true;
            if (listenersField.get(future) != expect)
                return false;
        }
    }

}
