/*
 * Drives the OTP login screens (list, entry, create and update) under Robolectric and checks their
 * views, the intents they start, their toasts and the records db() returns. Logins are seeded
 * through the fixture's login(...) with a regDt, system name, login id and cycle. Each test then
 * starts an activity with start(...) and reads state back through rows(), stored() and extras().
 * resetBle() runs before every test. Expected codes come from OtaKeyGenerator.createKey with the
 * login id, PHONE and LONG, so PHONE must be stored before a create screen starts.
 */
package com.dalreno.key;

import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalreno.R;
import com.dalreno.common.setting.IdentifyACT;
import com.dalreno.key.info.*;
import com.dalreno.key.list.OTPLoginInfoListACT;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.AccountRecord;
import app.ota.OtaKeyGenerator;
import keyinfo.RefreshHandler;
import widget.LabeledRowView;

@RunWith(RobolectricTestRunner.class)
public class OtpLoginsTest {

    /**
     * Phone number written to the settings before each create screen starts; it is also the second
     * input of every expected code that code() builds.
     */
    static final String PHONE = "01012345678";
    // a cycle long enough that the code cannot change during a test
    static final String LONG = "1000000000";

    @Before
    public void reset() {
        resetBle();
    }

    /**
     * Joins the second label of each adapter row, each followed by ';', in display order; for
     * example, bank and mail give "bank;mail;" and an empty list gives "". getView gets a null
     * convertView, so every row is built fresh.
     */
    private static String rows(OTPLoginInfoListACT list) {
        String s = "";
        for (int i = 0; i < list.resultList.getAdapter().getCount(); i++) {
            s += ((LabeledRowView) list.adapter.getView(i, null, list.resultList)).secondLabel.getText() + ";";
        }
        return s;
    }

    /**
     * Writes each login returned by searchOtpLogins("") as regDt|systemName|loginId|cycleTime. The
     * tests expect the empty query to return every record, for example "1|mail|kim|30;".
     */
    private static String stored() {
        String s = "";
        for (AccountRecord r : db().searchOtpLogins("")) {
            s += r.regDt + "|" + r.systemName + "|" + r.loginId + "|" + r.cycleTime + ";";
        }
        return s;
    }

    /**
     * Reduces a started intent to its simple class name (the regex drops everything up to the last
     * dot) plus the four login extras, for example "OTPCreateACT:2|bank|lee|45". A missing extra
     * shows as null.
     */
    private static String extras(Intent intent) {
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + ":" + intent.getStringExtra("reg_dt") + "|"
                + intent.getStringExtra("system_nm") + "|" + intent.getStringExtra("login_id") + "|" + intent.getStringExtra("cycle_time");
    }

    /**
     * Fills the three fields and then clicks the given button, so the screen checks exactly these
     * values. Both the entry and update screens use these field ids.
     */
    private static void save(Activity a, int button, String system, String id, String cycle) {
        ((EditText) a.findViewById(R.id.systemNameField)).setText(system);
        ((EditText) a.findViewById(R.id.loginIdField)).setText(id);
        ((EditText) a.findViewById(R.id.cycleTimeField)).setText(cycle);
        a.findViewById(button).performClick();
    }

    /**
     * Moves the paused main looper forward by ms and runs every message that falls due in that
     * time; idle(0) runs only what is already queued.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listSearchesByTypingAndKeyboard() {
        login("1", "mail", "kim", "30");
        login("2", "bank", "lee", "30");
        OTPLoginInfoListACT list = start(OTPLoginInfoListACT.class);
        // bank is listed before mail, the reverse of the order the two logins were added.
        assertEquals("bank;mail;", rows(list));
        // Setting the text alone filters the list: "kim" leaves only mail's login.
        list.searchField.setText("kim");
        assertEquals("mail;", rows(list));
        // A login added after the text was typed appears only once the search action is sent. The
        // query kim also matches kimura, so the match is on part of the id.
        login("3", "shop", "kimura", "30");
        list.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("mail;shop;", rows(list));
    }

    @Test
    public void listOpensRowAndAddAndReloads() {
        login("1", "mail", "kim", "30");
        login("2", "bank", "lee", "45");
        // setup() brings the activity to resumed through the controller, so the same instance can
        // later be cycled through pause, stop, restart and resume.
        ActivityController<OTPLoginInfoListACT> c = Robolectric.buildActivity(OTPLoginInfoListACT.class).setup();
        OTPLoginInfoListACT list = c.get();
        assertNull("two logins: no screen opens at once", nextScreen(list));
        // Row 0 is bank (regDt 2), the first row shown, not the first login added.
        shadowOf(list.resultList).performItemClick(0);
        assertEquals("OTPCreateACT:2|bank|lee|45", extras(nextScreen(list)));
        list.findViewById(R.id.btnAddRecord).performClick();
        assertEquals(OTPEntryACT.class.getName(), nextScreenName(list));
        login("3", "shop", "park", "30");
        // The shop login was added while the list was open, so the list must reload on its way
        // back to resume.
        c.pause().stop().restart().start().resume();
        assertEquals("bank;mail;shop;", rows(list));
    }

    @Test
    public void listOpensTheOnlyLoginAtOnce() {
        login("1", "mail", "kim", "30");
        // With only one stored login, the list starts the create screen for it at once and passes
        // all four values as extras.
        assertEquals("OTPCreateACT:1|mail|kim|30", extras(nextScreen(start(OTPLoginInfoListACT.class))));
    }

    @Test
    public void entrySavesOrRefusesBadInput() {
        login("1", "mail", "kim", "30");
        OTPEntryACT a = start(OTPEntryACT.class);
        // Each case matches the message at the same index: empty system name, empty id, a 2-second
        // cycle, an empty cycle (both get the 3-second minimum alert) and a copy of the existing
        // mail/kim login.
        String[][] cases = {{"", "lee", "30"}, {"bank", "", "30"}, {"bank", "lee", "2"}, {"bank", "lee", ""}, {"mail", "kim", "30"}};
        int[] messages = {R.string.sys_name_empty_alert, R.string.login_id_empty_alert, R.string.min_3_seconds_required,
                R.string.min_3_seconds_required, R.string.duplicate_login_created};
        for (int i = 0; i < cases.length; i++) {
            save(a, R.id.btnSubmit, cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(text(messages[i]), toast());
        }
        // Under the mo and mf settings codes, an id containing '@' is refused. " KIM " is trimmed
        // and lowercased to kim, so it clashes with the stored login.
        for (String code : new String[]{"mo", "mf"}) {
            settings(code, "N", "all", "N", "N", "90");
            save(a, R.id.btnSubmit, "bank", "lee@x", "30");
            assertEquals(text(R.string.invalid_login_id_alert), toast());
            save(a, R.id.btnSubmit, "mail", " KIM ", "30");
            assertEquals("mo/mf ids are lowercased", text(R.string.duplicate_login_created), toast());
        }
        // None of the refused saves wrote a record, and each refusal left the screen open.
        assertEquals("1|mail|kim|30;", stored());
        assertFalse(a.isFinishing());
        // Under kr the '@' id is accepted, and spaces are removed around both the system name and
        // the id.
        settings("kr", "N", "all", "N", "N", "90");
        save(a, R.id.btnSubmit, " bank ", " a@b.com ", "30");
        // The new record gets a 17-digit regDt and is listed ahead of regDt 1. The stored string
        // is passed as the message, so a mismatch shows it.
        assertTrue(stored(), stored().matches("\\d{17}\\|bank\\|a@b.com\\|30;1\\|mail\\|kim\\|30;"));
        assertTrue(a.isFinishing());
    }

    /**
     * Stores PHONE first so the screen can build a code, then opens the create screen with regDt 1
     * and the LONG cycle.
     */
    private OTPCreateACT create(String system, String id) {
        db().updatePhoneNo(PHONE);
        return start(OTPCreateACT.class, new Intent(app(), OTPCreateACT.class).putExtra("reg_dt", "1")
                .putExtra("system_nm", system).putExtra("login_id", id).putExtra("cycle_time", LONG));
    }

    /**
     * Formats a code as the screen shows it, with a space after the third character; for example,
     * "123456" becomes "123 456".
     */
    private static String code(String id) {
        String c = OtaKeyGenerator.createKey(id, PHONE, LONG);
        return c.substring(0, 3) + " " + c.substring(3);
    }

    @Test
    public void createShowsLoginAndCode() {
        OTPCreateACT a = create("mail", "kim");
        assertEquals("[ mail / kim ]", a.infoView.getText().toString());
        assertEquals(code("kim"), a.codeView.getText().toString());
        // With an empty system name, only the id appears between the brackets.
        assertEquals("[ lee ]", create("", "lee").infoView.getText().toString());
        settings("mo", "N", "all", "N", "N", "90");
        // Under mo the code is made from the lowercased id, so PARK shows the same code as park.
        assertEquals(code("park"), create("shop", "PARK").codeView.getText().toString());
    }

    @Test
    public void createWithoutPhoneOpensIdentify() {
        // Both phone-state permissions are granted so that the line-1 number set on the
        // TelephonyManager shadow decides what happens.
        shadowOf(app()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS");
        Intent extras = new Intent(app(), OTPCreateACT.class).putExtra("login_id", "kim").putExtra("cycle_time", LONG);
        TelephonyManager phone = app().getSystemService(TelephonyManager.class);
        // Neither a missing number nor the 7-digit one is accepted. Each time, the screen starts
        // IdentifyACT and finishes itself.
        for (String line : new String[]{null, "1234567"}) {
            shadowOf(phone).setLine1Number(line);
            OTPCreateACT a = start(OTPCreateACT.class, extras);
            assertEquals(IdentifyACT.class.getName(), nextScreenName(a));
            assertTrue(a.isFinishing());
        }
        // With PHONE as the line-1 number, the screen saves it to the settings and shows the code
        // straight away.
        shadowOf(phone).setLine1Number(PHONE);
        OTPCreateACT a = start(OTPCreateACT.class, extras);
        assertEquals(PHONE, db().getSettings().phoneNo);
        assertEquals(code("kim"), a.codeView.getText().toString());
    }

    @Test
    public void createCountsDownAndMakesNextCode() {
        OTPCreateACT a = create("mail", "kim");
        // After 250 ms of ticks, the status shows the seconds left in the LONG cycle and the
        // progress bar shows the share left as a percent, each within 1; for example, 250000000
        // seconds left gives 25.
        idle(250);
        long left = OtaKeyGenerator.getRemainSeconds(LONG);
        assertEquals(left, Long.parseLong(a.statusView.getText().toString()), 1);
        assertEquals(left * 100 / Long.parseLong(LONG), a.progressBar.getProgress(), 1);
        // Zeroing startTime and clearing the code before MSG_TICK means the tick must make the
        // code again and set a new start time.
        a.startTime = 0;
        a.codeView.setText("");
        a.timerHandler.sendEmptyMessage(RefreshHandler.MSG_TICK);
        // MSG_CONNECTED must rewrite the cleared label as the connected-count text, using the
        // refresh label and a count of 0.
        a.confirmButton.setText("");
        a.timerHandler.sendEmptyMessage(RefreshHandler.MSG_CONNECTED);
        // Runs the two queued messages before the checks below.
        idle(0);
        assertEquals(code("kim"), a.codeView.getText().toString());
        assertTrue(a.startTime > 0);
        assertEquals(a.getString(R.string.ble_msg_connected_count, a.getString(R.string.lbl_refresh), 0), a.confirmButton.getText().toString());
    }

    @Test
    public void createCopiesCode() {
        OTPCreateACT a = create("mail", "kim");
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        // The copy button and the code view both copy the code without its space and show the
        // copied toast. The clipboard is cleared first, so each click is checked on its own.
        for (int id : new int[]{R.id.btn_copy, R.id.result}) {
            clip.clearPrimaryClip();
            a.findViewById(id).performClick();
            assertEquals(code("kim").replace(" ", ""), clip.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(text(R.string.ble_msg_code_copied), toast());
        }
    }

    @Test
    public void createModifyOpensUpdateAndBackCloses() {
        OTPCreateACT a = create("mail", "kim");
        // Modify starts the update screen with the same four values and closes this one.
        a.findViewById(R.id.btn_modify).performClick();
        assertEquals("OTPUpdateACT:1|mail|kim|" + LONG, extras(nextScreen(a)));
        assertTrue(a.isFinishing());
        a = create("mail", "kim");
        // Back does not close the screen at once: it is still open after 400 ms and finishing by
        // 500 ms.
        a.onBackPressed();
        idle(400);
        assertFalse(a.isFinishing());
        idle(100);
        assertTrue(a.isFinishing());
    }

    /**
     * Seeds mail/kim and bank/lee, then opens the update screen for mail/kim with regDt 1, so
     * bank/lee is there to clash with.
     */
    private OTPUpdateACT update() {
        login("1", "mail", "kim", "30");
        login("2", "bank", "lee", "30");
        return start(OTPUpdateACT.class, new Intent(app(), OTPUpdateACT.class).putExtra("reg_dt", "1")
                .putExtra("system_nm", "mail").putExtra("login_id", "kim").putExtra("cycle_time", "30"));
    }

    @Test
    public void updateEditsKeepingRegDt() {
        OTPUpdateACT a = update();
        a.findViewById(R.id.btnUpdateRecord).performClick();
        assertTrue("unchanged values are no duplicate", a.isFinishing());
        // Restarts the screen from the closed instance's intent, so the fields again hold the
        // original values.
        a = start(OTPUpdateACT.class, a.getIntent());
        save(a, R.id.btnUpdateRecord, "bank", "lee", "30");
        assertEquals(text(R.string.duplicate_login_created), toast());
        save(a, R.id.btnUpdateRecord, "mail", "", "30");
        assertEquals(text(R.string.login_id_empty_alert), toast());
        // The edit keeps regDt 1 while replacing all three values, and the record with regDt 2 is
        // listed first.
        save(a, R.id.btnUpdateRecord, "shop", "park", "45");
        assertEquals("2|bank|lee|30;1|shop|park|45;", stored());
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateDeletesAfterYes() {
        OTPUpdateACT a = update();
        // Delete only asks first: both logins stay until the dialog's positive button is clicked.
        a.findViewById(R.id.btnDeleteRecord).performClick();
        assertEquals(2, db().countOtpLogins(""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued work before checking that mail is gone and the screen is finishing.
        idle(0);
        assertEquals("2|bank|lee|30;", stored());
        assertTrue(a.isFinishing());
    }
}
