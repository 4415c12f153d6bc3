package com.dalreno.common.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalreno.R;

import app.AppHelper;
import app.base.BaseACT;

import app.db.DalrenoDbHelper;

import app.intro.dialog.IntroNavigationTask;

import java.util.Timer;

/**
 * Launcher screen. Reads the settings row, applies its language and opens the next screen by the
 * login and menu settings. The rule lives here only: a good PIN or fingerprint comes back here with
 * EXTRA_LOGGED_IN, which skips the login part.
 */
public class IntroActivity extends BaseACT {

    public static final String EXTRA_LOGGED_IN = "logged_in";

    /** How long the intro screen stays when INTRO_SCR_YN is Y. */
    public static final long INTRO_DELAY = 2000;

    public Timer timer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            dbHelper = new DalrenoDbHelper(this);
            accountRecord = dbHelper.getSettings();

            applyLocale(AppHelper.localeLanguage(accountRecord.appCode));

            boolean loggedIn = getIntent().getBooleanExtra(EXTRA_LOGGED_IN, false);

            // The intro screen shows only on a fresh start, not after a login.
            long delay = 0;
            if (!loggedIn && "Y".equals(accountRecord.introScrYn)) {
                setContentView(R.layout.activity_intro);
                delay = INTRO_DELAY;
            }

            // A daemon timer, so a pending task never keeps the process alive.
            timer = new Timer(true);
            timer.schedule(new IntroNavigationTask(this, nextTarget(loggedIn)), delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The IntroNavigationTask target for the settings read in onCreate: 0 fingerprint, 1 PIN login,
     * 2 first PIN, then by MENU_CHOICE 3 menu, 4/5 PAM list/entry, 6/7 OTP list/entry.
     */
    public final int nextTarget(boolean loggedIn) {
        if (!loggedIn) {
            if ("FP".equals(accountRecord.loginScrYn)) {
                return 0;
            }
            if ("Y".equals(accountRecord.loginScrYn)) {
                return dbHelper.countPins() > 0 ? 1 : 2;
            }
        }

        if ("all".equals(accountRecord.menuChoice)) {
            return 3;
        } else if ("vc".equals(accountRecord.menuChoice)) {
            return dbHelper.countServers("") > 0 ? 4 : 5;
        } else {
            // "ota", and any other value as SetUpdateACT's spinner reads it
            return dbHelper.countOtpLogins("") > 0 ? 6 : 7;
        }
    }

    /**
     * Goes on after a good PIN or fingerprint: back to this screen with EXTRA_LOGGED_IN, which
     * opens the menu choice's screen, and closes the login screen.
     */
    public static void startLoggedIn(Activity from) {
        Intent intent = new Intent(from, IntroActivity.class);
        intent.putExtra(EXTRA_LOGGED_IN, true);
        from.startActivity(intent);
        from.finish();
    }

    @Override
    public final void onDestroy() {
        // Leaving the intro screen early drops the pending navigation.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
