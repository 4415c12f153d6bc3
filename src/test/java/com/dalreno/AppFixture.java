/*
 * Gives the Robolectric tests one place to seed the app database, launch activities, read which
 * screen or toast they produced, and reset static BLE state. Each database helper opens a new
 * DalrenoDbHelper on the test Application, so rows written here are the ones the screens under
 * test read. Started activities and toasts only show up after the main looper is idled, and the
 * helpers idle it before reading. noExit installs a security manager that turns System.exit into
 * an exception, so app code that restarts or quits cannot stop the run.
 */
package com.dalreno;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import app.ble.BleGattManager;
import app.ble.BleScanner;
import app.db.AccountRecord;
import app.db.DalrenoDbHelper;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's database, screens, messages, and no System.exit. */
public final class AppFixture {

    private AppFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DalrenoDbHelper db() {
        return new DalrenoDbHelper(app());
    }

    /** The settings row as SetUpdateACT saves it. */
    public static void settings(String appCode, String loginScrYn, String menuChoice, String introScrYn,
                                String bleYn, String rxDbm) {
        db().updateSettings(appCode, loginScrYn, menuChoice, introScrYn, bleYn, rxDbm);
    }

    /**
     * Stores a server account row with its secure key and cycle; the other AccountRecord fields
     * keep their defaults.
     */
    public static void server(String regDt, String name, String key, String cycle) {
        AccountRecord r = new AccountRecord();
        r.regDt = regDt;
        r.serverName = name;
        r.secureKey = key;
        r.cycleTime = cycle;
        db().insertServer(r);
    }

    /**
     * Stores an OTP login row tied to a system name and login ID, together with the cycle its
     * codes use.
     */
    public static void login(String regDt, String system, String loginId, String cycle) {
        AccountRecord r = new AccountRecord();
        r.regDt = regDt;
        r.systemName = system;
        r.loginId = loginId;
        r.cycleTime = cycle;
        db().insertOtpLogin(r);
    }

    /** The BLE singletons keep static state between tests of one JVM. */
    public static void resetBle() {
        BleGattManager.instance = null;
        BleScanner.instance = null;
        BleGattManager.delayHandler = null;
        BleGattManager.scanTimeoutHandler = null;
        BleScanner.scanHandler = null;
        BleGattManager.pendingCount = 0;
        // Sets the threshold back to 90, so a test that changed it does not carry the value into
        // the next test.
        BleGattManager.rssiThreshold = 90;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before handing it
        // back.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /** The screen the activity asked for last, or null. */
    public static Intent nextScreen(Activity activity) {
        // Idling first runs any posted startActivity call; getNextStartedActivity also removes the
        // intent it returns, so a second call sees the intent after it.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String nextScreenName(Activity activity) {
        Intent next = nextScreen(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    public static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(int id) {
        return app().getString(id);
    }

    /** Keeps the app's restart and exit paths (System.exit) from ending the test JVM. */
    @SuppressWarnings("removal")
    public static void noExit() {
        // Returns early when a NoExit is already installed, so repeated calls from many tests
        // change nothing.
        if (System.getSecurityManager() instanceof NoExit) {
            return;
        }
        System.setSecurityManager(new NoExit());
    }

    @SuppressWarnings("removal")
    static final class NoExit extends SecurityManager {
        /**
         * Both permission checks allow everything, so once this manager is installed it stops only
         * System.exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // the test runner's own exit at the end of the run goes through
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().startsWith("org.apache.maven.surefire")) {
                    return;
                }
            }
            // The exception surfaces from the app's System.exit call and ends that code path while
            // the JVM keeps running.
            throw new SecurityException("System.exit(" + status + ") kept from ending the tests");
        }
    }
}
