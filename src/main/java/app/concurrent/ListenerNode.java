package app.concurrent;

/*
* A listener entry of a PendingFuture. TOMBSTONE marks the listeners as taken, so that no more are
* added.
*/
public final class ListenerNode {

    public static final ListenerNode TOMBSTONE = new ListenerNode();
}
