/*
 * A lazily created, process-wide singleton that owns one MainThreadHandler. Every caller of
 * postToMain therefore shares the same main-thread handler.
 */
package app.thread;

import app.AppHelper;

public final class MainThreadPoster extends AppHelper {

    public final MainThreadHandler handler;

    public static volatile MainThreadPoster instance;

    public MainThreadPoster() { handler = new MainThreadHandler(); }

    public static MainThreadPoster getInstance() {
        if (instance == null) {
            synchronized (MainThreadPoster.class) {
                if (instance == null) { instance = new MainThreadPoster(); }
            }
        }

        return instance;
    }
    public final void postToMain(Runnable task) {
        handler.post(task);
    }
}
