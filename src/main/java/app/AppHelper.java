package app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.concurrent.ListenerNode;
import app.concurrent.PendingFuture;
import app.concurrent.WaiterNode;

/*
* Shared helpers of the app (messages, the registration stamp, the locale of the app code) and the
* locked field swaps that ReferenceCasHelper replaces with its field updaters.
*/
public class AppHelper {

    /**
     * Shows the message as a short Toast. Off the main thread the Toast is posted to the main
     * looper, since a Toast must be shown from a looper thread.
     */
    public static void showToast(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * REG_DT stamp of now, e.g. 20240131235959123. Locale.US keeps the digits ASCII whatever
     * language the app runs in.
     */
    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * Locale language for the app code: kr -> ko, jp -> ja, cn -> zh, none -> ko, others as given.
     */
    public static String localeLanguage(String appCode) {
        if (appCode == null || appCode.length() == 0) {
            return "ko";
        }
        switch (appCode) {
            case "kr":
                return "ko";
            case "jp":
                return "ja";
            case "cn":
                return "zh";
            default:
                return appCode;
        }
    }

    // The swaps below take the lock on this helper; ReferenceCasHelper overrides them with
    // lock-free field updaters.

    public void putThread(WaiterNode node, Thread val) {
        synchronized (this) {
            node.thread = val;
        }
    }

    public void putNext(WaiterNode node, WaiterNode val) {
        synchronized (this) {
            node.next = val;
        }
    }

    // Sets the future's waiters to update only while they are still expect.
    public boolean casWaiters(PendingFuture future, WaiterNode expect, WaiterNode update) {
        synchronized (this) {
            if (future.waiters == expect) {
                future.waiters = update;
                return true;
            }
            return false;
        }
    }

    // Sets the future's value to update only while it is still expect.
    public boolean casValue(PendingFuture future, Object expect, Object update) {
        synchronized (this) {
            if (future.value == expect) {
                future.value = update;
                return true;
            }
            return false;
        }
    }

    // Swaps in TOMBSTONE for the future's listeners only while they are still expect.
    public boolean casListeners(PendingFuture future, ListenerNode expect) {
        synchronized (this) {
            if (future.listeners == expect) {
                future.listeners = ListenerNode.TOMBSTONE;
                return true;
            }
            return false;
        }
    }
}
