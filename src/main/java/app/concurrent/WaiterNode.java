package app.concurrent;

/*
* One thread waiting on a PendingFuture, linked to the next waiter. The fields are volatile so that
* ReferenceCasHelper's field updaters can swap them.
*/
public final class WaiterNode {

    public volatile Thread thread;
    public volatile WaiterNode next;
}
