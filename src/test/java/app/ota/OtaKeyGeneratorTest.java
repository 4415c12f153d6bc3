/*
 * Checks the one-time code generator against the RFC 4226 test codes for counters 0 and 1, and
 * checks its countdown to the end of the current time step.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaKeyGeneratorTest {

    // Base32 of RFC 6238's SHA-1 seed "12345678901234567890"
    static final String SEED = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    // A cycle of 1e9 s puts now (2001..2033) at step 1, one of 2e9 s at step 0: RFC 4226 D's codes
    @Test
    public void codesFollowTheRfcVectors() {
        assertEquals("755224", OtaKeyGenerator.generateCode(SEED, "2000000000"));
        assertEquals("287082", OtaKeyGenerator.generateCode(SEED, "1000000000"));
        // Splitting the raw seed across createKey's first two arguments, or passing it whole with
        // an empty second argument, gives the same code as generateCode with the Base32 seed.
        assertEquals("287082", OtaKeyGenerator.createKey("1234567890", "1234567890", "1000000000"));
        assertEquals("755224", OtaKeyGenerator.createKey("12345678901234567890", "", "2000000000"));
        assertEquals("lower case key", "287082", OtaKeyGenerator.generateCode(SEED.toLowerCase(), "1000000000"));
        assertEquals("leading zeros kept", "006491", OtaKeyGenerator.createKey("kim", "01000000169", "1000000000"));
    }

    @Test
    public void remainSecondsCountToTheCycleEnd() {
        long left = OtaKeyGenerator.getRemainSeconds("1000000000");
        // Now lies in step 1 of a 1e9 s cycle, which ends at 2e9 s; the 1 s slack covers a second
        // tick between the two clock reads.
        long expected = 2000000000L - System.currentTimeMillis() / 1000L;
        assertTrue(left + " vs " + expected, Math.abs(left - expected) <= 1);
        long shortCycle = OtaKeyGenerator.getRemainSeconds("30");
        assertTrue(shortCycle >= 1 && shortCycle <= 30);
    }
}
