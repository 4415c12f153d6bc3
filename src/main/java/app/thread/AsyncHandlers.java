package app.thread;

import android.os.Handler;
import android.os.Looper;

/*
* Handlers whose messages are asynchronous (API 28 and up).
*/
public final class AsyncHandlers {

    /**
     * A handler on the looper whose messages are not held back by sync barriers.
     */
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
