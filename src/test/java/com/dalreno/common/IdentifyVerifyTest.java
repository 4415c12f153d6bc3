/*
 * Tests the phone identification screen and the one-time key verification screen under
 * Robolectric. verify() types a phone into IdentifyACT, taps next, checks that the intent to
 * VerifyACT carries the phone and a key from OtaKeyGenerator, then starts VerifyACT with that
 * intent. The tests then drive registration, the countdown display and wrong keys. The 3-second
 * delays the screens post are advanced on the main looper by idle3s instead of being waited for;
 * start, nextScreen, toast, text and db come from AppFixture.
 */
package com.dalreno.common;

import android.content.Intent;
import android.os.Looper;

import com.dalreno.R;
import com.dalreno.common.setting.IdentifyACT;
import com.dalreno.common.setting.VerifyACT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import app.ota.OtaKeyGenerator;

import static com.dalreno.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdentifyVerifyTest {

    private static final String PHONE = "01012345678";

    /** VerifyACT as IdentifyACT opens it for PHONE. */
    private static VerifyACT verify() {
        IdentifyACT identify = start(IdentifyACT.class);
        identify.phoneInput.setText(PHONE);
        // The key is computed before and after the click because the click may fall on either side
        // of a 60-second cycle boundary; the intent's key must equal one of the two.
        String before = OtaKeyGenerator.createKey(PHONE, PHONE, "60");
        identify.findViewById(R.id.identification_next).performClick();
        String after = OtaKeyGenerator.createKey(PHONE, PHONE, "60");
        Intent next = nextScreen(identify);
        assertEquals(VerifyACT.class.getName(), next.getComponent().getClassName());
        assertEquals(PHONE, next.getStringExtra("phone_no"));
        assertTrue(Arrays.asList(before, after).contains(next.getStringExtra("ota_key")));
        // IdentifyACT finishes itself once it has opened VerifyACT.
        assertTrue(identify.isFinishing());
        return start(VerifyACT.class, next);
    }

    private static void idle3s() {
        // Moves the main looper's clock 3 seconds ahead, running the delayed posts due in that
        // span without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void phoneOpensVerifyWithItsKeyAndTheMatchingKeyRegisters() {
        IdentifyACT identify = start(IdentifyACT.class);
        // Seven digits are refused with the length message, and no screen is started.
        identify.phoneInput.setText("1234567");
        identify.findViewById(R.id.identification_next).performClick();
        assertEquals(text(R.string.dlg_info_ph_length), toast());
        assertNull(nextScreen(identify));

        VerifyACT v = verify();
        v.findViewById(R.id.btn_register).performClick();
        assertEquals(PHONE, db().getSettings().phoneNo);
        assertEquals(text(R.string.registered_msg), toast());
        // After registration only the message appears at first; the next screen follows once the
        // delay has run.
        assertNull("the message is shown first, the UI thread free", nextScreen(v));
        idle3s();
        assertEquals("com.dalreno.common.intro.BiometricActivity", nextScreenName(v));
    }

    @Test
    public void countdownFollowsTheKeyCycleAndStartsAgain() {
        VerifyACT v = verify();
        long left = OtaKeyGenerator.getRemainSeconds("60");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The countdown reads the seconds left in the key cycle, one less if a second ticked
        // meanwhile, or 60 if the cycle has just restarted.
        assertTrue(Arrays.asList(left, left - 1, 60L).contains(Long.parseLong(v.timerView.getText().toString())));
        // Moving startTime 30 s into the past makes the timer see 30 s gone, so it shows 30 or 29
        // and the bar stands near half.
        v.startTime = new Date().getTime() - 30000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Arrays.asList("30", "29").contains(v.timerView.getText().toString()));
        assertTrue(v.progressBar.getProgress() >= 47 && v.progressBar.getProgress() <= 50);
        // 65 s exceeds the 60 s cycle, so the count starts again: 5 s into the new cycle leaves
        // 55, and the bar tracks the seconds left as a share of 60, 55/60 being about 91.
        v.startTime = new Date().getTime() - 65000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Arrays.asList("55", "54").contains(v.timerView.getText().toString()));
        assertTrue(v.progressBar.getProgress() >= 89 && v.progressBar.getProgress() <= 92);
    }

    @Test
    public void wrongOrShortKeyGivesItsMessage() {
        VerifyACT v = verify();
        v.codeView.setText("123");
        v.findViewById(R.id.btn_register).performClick();
        assertEquals(text(R.string.input_otp), toast());
        assertNull(nextScreen(v));
        // Picks a six-digit key that differs from the real one whatever that is.
        v.codeView.setText(v.otpKey.equals("000000") ? "111111" : "000000");
        v.findViewById(R.id.btn_register).performClick();
        assertEquals(text(R.string.otp_mismatch_msg), toast());
        // A mismatch stores no phone, so the stored value stays empty.
        assertEquals("", db().getSettings().phoneNo);
        assertNull(nextScreen(v));
        idle3s();
        // After the delay VerifyACT restarts itself with the same phone and the same key.
        Intent again = nextScreen(v);
        assertEquals(VerifyACT.class.getName(), again.getComponent().getClassName());
        assertEquals(PHONE + "|" + v.otpKey, again.getStringExtra("phone_no") + "|" + again.getStringExtra("ota_key"));
    }

    @Test
    public void registeredPhoneGoesToFingerprint() {
        // With the phone already stored, IdentifyACT skips verification, shows a message and goes
        // on to BiometricActivity after 3 s.
        db().updatePhoneNo(PHONE);
        IdentifyACT identify = start(IdentifyACT.class);
        identify.phoneInput.setText(PHONE);
        identify.findViewById(R.id.identification_next).performClick();
        assertEquals(text(R.string.dlg_info_ph_1), toast());
        assertNull(nextScreen(identify));
        idle3s();
        assertEquals("com.dalreno.common.intro.BiometricActivity", nextScreenName(identify));
        assertTrue(identify.isFinishing());
    }
}
