/*
 * Creates a Handler bound to the main looper the first time a task is posted, then posts every
 * task through it. It prefers an asynchronous handler, whose messages are not held back by sync
 * barriers, and falls back to an ordinary Handler when that cannot be built.
 */
package app.thread;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

import app.AppHelper;

/*
* Posts tasks to the main thread through a lazily created handler.
*/
public final class MainThreadHandler extends AppHelper {

    public volatile Handler mainHandler;
    public final Object lock = new Object();

    public MainThreadHandler() {
        Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return AsyncHandlers.createAsync(looper);
        }
        // Before API 28 the asynchronous constructor is only reachable by reflection.
        try {
            Constructor<Handler> constructor =
                    Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);

            // Passing true requests asynchronous messages. The Callback is null, so posted
            // runnables run directly.
            return constructor.newInstance(looper, null, true);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            // ignore
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }

        // Reached when the hidden constructor is missing or inaccessible, and returns a regular
        // synchronous Handler instead.
        return new Handler(looper);
    }

    public final void post(Runnable task) {
        // Double-checked locking. The volatile read lets later calls skip the lock, and the second
        // check stops two threads from each creating a handler.
        if (mainHandler == null) {
            synchronized (lock) {
                if (mainHandler == null) {
                    mainHandler = createHandler(Looper.getMainLooper());
                }
            }
        }

        mainHandler.post(task);
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
