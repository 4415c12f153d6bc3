package app.concurrent;

/*
* The state a future's swaps work on: its waiting threads, its listeners and its value. The
* fields are volatile so that ReferenceCasHelper's field updaters can swap them.
*/
public final class PendingFuture {

    public volatile WaiterNode waiters;
    public volatile ListenerNode listeners;
    public volatile Object value;
}
