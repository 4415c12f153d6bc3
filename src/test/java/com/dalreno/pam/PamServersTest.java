/*
 * Drives the PAM server screens (list, entry, create and update) under Robolectric and checks
 * their views, the intents they start, their toasts and the records db() returns. Servers are
 * seeded through the fixture's server(...) with a regDt, name, secure key and cycle. Each test
 * starts an activity with start(...) and reads state back through rows() and stored(). resetBle()
 * runs before every test. Expected codes come from OtaKeyGenerator.generateCode with KEY and LONG,
 * shaped by shown() the way the screen displays them.
 */
package com.dalreno.pam;

import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalreno.R;
import com.dalreno.pam.info.*;
import com.dalreno.pam.list.PAMSvrInfoListACT;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.AccountRecord;
import app.ota.OtaKeyGenerator;
import app.pam.ui.UiHandler;
import widget.LabeledRowView;

@RunWith(RobolectricTestRunner.class)
public class PamServersTest {

    /**
     * A 32-character secure key shared by every seeded server. With one character removed, the
     * entry screen refuses it as too short.
     */
    static final String KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    // a cycle long enough that the code cannot change during a test
    static final String LONG = "1000000000";

    @Before
    public void reset() {
        resetBle();
    }

    /**
     * Joins the second label of each adapter row, each followed by ';', for example "alpha;beta;".
     * getView gets a null convertView, so each row is built fresh.
     */
    private static String rows(PAMSvrInfoListACT list) {
        String s = "";
        for (int i = 0; i < list.resultList.getAdapter().getCount(); i++) {
            s += ((LabeledRowView) list.adapter.getView(i, null, list.resultList)).secondLabel.getText() + ";";
        }
        return s;
    }

    /**
     * Writes each server returned by searchServers("") as regDt|serverName|key length|cycleTime.
     * It records the key's length (32 for KEY), not the key itself.
     */
    private static String stored() {
        String s = "";
        for (AccountRecord r : db().searchServers("")) {
            s += r.regDt + "|" + r.serverName + "|" + r.secureKey.length() + "|" + r.cycleTime + ";";
        }
        return s;
    }

    /**
     * Fills name, key and cycle, then clicks the given button. It serves both the insert and the
     * update buttons.
     */
    private static void save(Activity a, int button, String name, String key, String cycle) {
        ((EditText) a.findViewById(R.id.et_server_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_secure_key)).setText(key);
        ((EditText) a.findViewById(R.id.et_cycle_time)).setText(cycle);
        a.findViewById(button).performClick();
    }

    /**
     * The code as the screen shows it, with a space after its third character.
     */
    private static String shown() {
        String code = OtaKeyGenerator.generateCode(KEY, LONG);
        return code.substring(0, 3) + " " + code.substring(3);
    }

    /**
     * Moves the paused main looper forward by ms and runs every message that falls due; idle(0)
     * runs only what is already queued.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listSearchesByTypingAndKeyboard() {
        server("1", "beta", KEY, "30");
        server("2", "alpha", KEY, "60");
        PAMSvrInfoListACT list = start(PAMSvrInfoListACT.class);
        // alpha is listed before beta, although it was added second.
        assertEquals("alpha;beta;", rows(list));
        // "et" matches inside beta but not alpha, so the search matches part of the name.
        list.searchField.setText("et");
        assertEquals("beta;", rows(list));
        // zeta, added after the text was typed, appears only once the search action is sent.
        server("3", "zeta", KEY, "30");
        list.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("beta;zeta;", rows(list));
    }

    @Test
    public void listOpensRowAndAddAndReloads() {
        server("1", "alpha", KEY, "30");
        // setup() brings the activity to resumed, so the same instance can later be cycled back
        // through restart.
        ActivityController<PAMSvrInfoListACT> c = Robolectric.buildActivity(PAMSvrInfoListACT.class).setup();
        PAMSvrInfoListACT list = c.get();
        shadowOf(list.resultList).performItemClick(0);
        Intent open = nextScreen(list);
        // Row 0 is alpha, the only server, and only the target class and the reg_dt extra are
        // checked.
        assertEquals(PAMCreateACT.class.getName() + "1", open.getComponent().getClassName() + open.getStringExtra("reg_dt"));
        list.findViewById(R.id.btnAddRecord).performClick();
        assertEquals(PAMEntryACT.class.getName(), nextScreenName(list));
        server("2", "beta", KEY, "30");
        // Cycling back to resume reloads the list, which picks up beta.
        c.pause().stop().restart().start().resume();
        assertEquals("alpha;beta;", rows(list));
    }

    @Test
    public void entrySavesOrRefusesBadInput() {
        server("1", "alpha", KEY, "30");
        PAMEntryACT a = start(PAMEntryACT.class);
        // Each case matches the message at the same index: empty name, a 31-character key, a
        // 2-second cycle and the existing name alpha.
        String[][] cases = {{"", KEY, "30"}, {"beta", KEY.substring(1), "30"}, {"beta", KEY, "2"}, {"alpha", KEY, "30"}};
        int[] messages = {R.string.toast_input_name, R.string.toast_short_key, R.string.toast_zero_time, R.string.toast_same_name};
        for (int i = 0; i < cases.length; i++) {
            save(a, R.id.btn_insert, cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(text(messages[i]), toast());
        }
        // The refused saves leave only the seeded server and keep the screen open.
        assertEquals("1|alpha|32|30;", stored());
        assertFalse(a.isFinishing());
        // " beta " is trimmed. The new record gets a 17-digit regDt and is listed after regDt 1.
        save(a, R.id.btn_insert, " beta ", KEY, "30");
        assertTrue(stored(), stored().matches("1\\|alpha\\|32\\|30;\\d{17}\\|beta\\|32\\|30;"));
        assertTrue(a.isFinishing());
    }

    /**
     * Seeds alpha with regDt 1 and the given key, then passes only reg_dt, so the name and code
     * shown must come from the stored record.
     */
    private PAMCreateACT create(String key) {
        server("1", "alpha", key, LONG);
        return start(PAMCreateACT.class, new Intent(app(), PAMCreateACT.class).putExtra("reg_dt", "1"));
    }

    @Test
    public void createShowsNameAndCode() {
        PAMCreateACT a = create(KEY);
        assertEquals("[ alpha ]", a.tvServerName.getText().toString());
        assertEquals(shown(), a.tvCode.getText().toString());
    }

    @Test
    public void createRefusesKeyThatIsNotBase32() {
        // A key with characters outside base32 gives an empty code and only the failure toast.
        PAMCreateACT a = create("0123456789012345678901234567890!");
        assertEquals("", a.tvCode.getText().toString());
        assertEquals(text(R.string.toast_otp_fail), toast());
        // A retry through the progress button must return within 2 seconds and again show the
        // failure toast.
        long begun = System.nanoTime();
        a.findViewById(R.id.btn_progress).performClick();
        assertTrue("the UI thread is not held", System.nanoTime() - begun < 2_000_000_000L);
        assertEquals(text(R.string.toast_otp_fail), toast());
    }

    @Test
    public void createCountsDownAndMakesNextCode() {
        PAMCreateACT a = create(KEY);
        idle(250);
        long left = OtaKeyGenerator.getRemainSeconds(LONG);
        assertEquals(left, Long.parseLong(a.tvStatus.getText().toString()), 1);
        assertEquals(left * 100 / Long.parseLong(LONG), a.progressBar.getProgress(), 1);
        // Zeroing baseTime and clearing the code before MSG_TICK means the tick must make the code
        // again and set a new base time.
        a.baseTime = 0;
        a.tvCode.setText("");
        a.handler.sendEmptyMessage(UiHandler.MSG_TICK);
        // MSG_CONNECTED must rewrite the cleared label as the connected-count text, using the
        // refresh label and a count of 0.
        a.btnStart.setText("");
        a.handler.sendEmptyMessage(UiHandler.MSG_CONNECTED);
        idle(0);
        assertEquals(shown(), a.tvCode.getText().toString());
        assertTrue(a.baseTime > 0);
        assertEquals(a.getString(R.string.ble_msg_connected_count, a.getString(R.string.lbl_refresh), 0), a.btnStart.getText().toString());
    }

    @Test
    public void createCopiesCode() {
        PAMCreateACT a = create(KEY);
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        // The hint and the code view both copy the code without its space and show the copied
        // toast. The clipboard is cleared before each click.
        for (int id : new int[]{R.id.tv_hint, R.id.tv_code}) {
            clip.clearPrimaryClip();
            a.findViewById(id).performClick();
            assertEquals(shown().replace(" ", ""), clip.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(text(R.string.ble_msg_code_copied), toast());
        }
    }

    @Test
    public void createOpensUpdateAndBackCloses() {
        PAMCreateACT a = create(KEY);
        // Update starts PAMUpdateACT with regDt, name, key and cycle as extras and closes this
        // screen.
        a.findViewById(R.id.btn_update).performClick();
        Intent next = nextScreen(a);
        assertEquals(PAMUpdateACT.class.getName() + ":1|alpha|" + KEY + "|" + LONG, next.getComponent().getClassName() + ":"
                + next.getStringExtra("reg_dt") + "|" + next.getStringExtra("server_name") + "|"
                + next.getStringExtra("secure_key") + "|" + next.getStringExtra("cycle_time"));
        assertTrue(a.isFinishing());
        // Restarted from the same intent, the screen stays open 400 ms after Back and is finishing
        // by 500 ms.
        a = start(PAMCreateACT.class, a.getIntent());
        a.onBackPressed();
        idle(400);
        assertFalse(a.isFinishing());
        idle(100);
        assertTrue(a.isFinishing());
    }

    /**
     * Seeds alpha and beta, then opens the update screen for alpha with regDt 1, so beta is there
     * to clash with.
     */
    private PAMUpdateACT update() {
        server("1", "alpha", KEY, "30");
        server("2", "beta", KEY, "30");
        return start(PAMUpdateACT.class, new Intent(app(), PAMUpdateACT.class).putExtra("reg_dt", "1")
                .putExtra("server_name", "alpha").putExtra("secure_key", KEY).putExtra("cycle_time", "30"));
    }

    @Test
    public void updateEditsKeepingRegDt() {
        PAMUpdateACT a = update();
        a.findViewById(R.id.btn_update).performClick();
        assertTrue("unchanged values are no duplicate", a.isFinishing());
        a = start(PAMUpdateACT.class, a.getIntent());
        // beta clashes with the other server's name, and a 2-second cycle gets the zero-time
        // toast.
        save(a, R.id.btn_update, "beta", KEY, "30");
        assertEquals(text(R.string.toast_same_name), toast());
        save(a, R.id.btn_update, "gamma", KEY, "2");
        assertEquals(text(R.string.toast_zero_time), toast());
        save(a, R.id.btn_update, "gamma", KEY, "45");
        // regDt 1 is kept while the name and cycle change, and the record with regDt 2 is listed
        // first.
        assertEquals("2|beta|32|30;1|gamma|32|45;", stored());
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateDeletesAfterYes() {
        PAMUpdateACT a = update();
        // Delete only asks first: both servers stay until the positive button is clicked and the
        // looper runs.
        a.findViewById(R.id.btn_delete).performClick();
        assertEquals(2, db().countServers(""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("2|beta|32|30;", stored());
        assertTrue(a.isFinishing());
    }
}
