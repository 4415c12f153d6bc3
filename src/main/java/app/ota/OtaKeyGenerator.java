package app.ota;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
* One-time codes: RFC 6238 TOTP (HMAC-SHA1, 6 digits), the time step being the cycle in seconds.
*/
public final class OtaKeyGenerator {

    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * PAM code: the current TOTP over the Base32-decoded secure key.
     */
    public static String generateCode(String secureKey, String cycleTime) {
        return totp(base32Decode(secureKey), Long.parseLong(cycleTime), System.currentTimeMillis() / 1000L);
    }

    /**
     * OTP code: the current TOTP keyed by the UTF-8 bytes of login id + phone.
     */
    public static String createKey(String loginId, String phone, String cycleTime) {
        byte[] key = (loginId + phone).getBytes(StandardCharsets.UTF_8);
        return totp(key, Long.parseLong(cycleTime), System.currentTimeMillis() / 1000L);
    }

    /**
     * Seconds until the current code's cycle ends (1..cycle).
     */
    public static long getRemainSeconds(String cycleTime) {
        long cycle = Long.parseLong(cycleTime);
        return cycle - (System.currentTimeMillis() / 1000L % cycle);
    }

    // RFC 6238: HMAC-SHA1 of the step counter, dynamic truncation, 6 digits with leading zeros
    private static String totp(byte[] key, long step, long seconds) {
        long counter = seconds / step;
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is always present; a key it refuses is a caller's error
            throw new IllegalArgumentException(e);
        }
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        StringBuilder code = new StringBuilder(Integer.toString(binary % 1000000));
        while (code.length() < 6) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    // RFC 4648 Base32: upper-cased, spaces and '=' padding ignored; other characters are an error
    private static byte[] base32Decode(String text) {
        String clean = text.toUpperCase(Locale.US).replace(" ", "").replace("=", "");
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < clean.length(); i++) {
            int value = BASE32_ALPHABET.indexOf(clean.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Not a Base32 character: " + clean.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
