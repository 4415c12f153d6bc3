/*
 * Gives each thread it makes a distinct, increasing number in its name, even under concurrent
 * calls.
 */
package app.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/*
* Names the threads of the pool: pool-thread-1, pool-thread-2, ...
*/
public final class PoolThreadFactory implements ThreadFactory {

    public final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable task) {
        // incrementAndGet returns 1 on the first call, not 0.
        return new Thread(task, "pool-thread-" + count.incrementAndGet());
    }
}
