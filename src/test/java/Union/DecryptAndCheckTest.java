/*
 * Tests three helpers: Utils hex and time-window checks, and DecryptAndCheck.decryptAndCheck. That
 * method takes an AES-encrypted Base64 message whose last field after "|" is a millisecond
 * timestamp. It returns the plain text only when that timestamp is inside the window, and null for
 * a stale message or one that will not decrypt. Test messages are built by encrypting text whose
 * timestamp is placed a known distance from now.
 */
package Union;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DecryptAndCheckTest {
    static final String PASSWORD = "0123456789abcdef";
    /**
     * One minute in milliseconds, matching the epoch-millisecond timestamps that checkTime
     * compares.
     */
    static final long MINUTE = 60000L;

    /**
     * Uses the same transformation and key bytes that AESSecurityShop.decrypt uses, so the result
     * is a message decryptAndCheck can open.
     */
    static String shopMessage(String text, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes("UTF-8"), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /**
     * Epoch time in milliseconds, `millis` in the past; a negative argument gives a time in the
     * future.
     */
    static String ago(long millis) {
        return String.valueOf(System.currentTimeMillis() - millis);
    }

    @Test
    public void byteHEXIsUpperCaseHex() {
        assertEquals("0A1BFF", Utils.byteHEX(new byte[] {0x0a, 0x1b, (byte) 0xff}));
    }

    @Test
    public void checkTimeWindow() {
        assertTrue(Utils.checkTime(ago(4 * MINUTE)));
        // The default window accepts four minutes on either side of now, and the next line shows
        // it refuses six minutes.
        assertTrue(Utils.checkTime(ago(-4 * MINUTE)));
        assertFalse(Utils.checkTime(ago(6 * MINUTE)));
        // An explicit seven-minute window accepts a six-minute-old time, while a one-minute window
        // refuses a two-minute-old one.
        assertTrue(Utils.checkTime(ago(6 * MINUTE), 7 * MINUTE));
        assertFalse(Utils.checkTime(ago(2 * MINUTE), MINUTE));
        // Text that is not a number gives false rather than an exception.
        assertFalse(Utils.checkTime("not a number"));
    }

    @Test
    public void decryptAndCheckGivesFreshTextBack() throws Exception {
        String text = "订单 1001|" + ago(0);
        // Standard output is captured so the test can check that the decrypted text is never
        // printed.
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals(text, DecryptAndCheck.decryptAndCheck(shopMessage(text, PASSWORD), PASSWORD));
        } finally {
            System.setOut(old);
        }
        assertFalse(printed.toString("UTF-8").contains("订单"));
        String older = "x|" + ago(10 * MINUTE);
        assertEquals(older, DecryptAndCheck.decryptAndCheck(shopMessage(older, PASSWORD), PASSWORD, 15 * MINUTE));
        assertEquals("123", DecryptAndCheck.getTimeStamp("a|b|123"));
    }

    @Test
    public void staleOrWrongPasswordGivesNull() throws Exception {
        String stale = shopMessage("x|" + ago(10 * MINUTE), PASSWORD);
        assertNull(DecryptAndCheck.decryptAndCheck(stale, PASSWORD));
        assertNull(DecryptAndCheck.decryptAndCheck(stale, PASSWORD, MINUTE));
        String fresh = shopMessage("x|" + ago(0), PASSWORD);
        assertNull(DecryptAndCheck.decryptAndCheck(fresh, "fedcba9876543210"));
        // Five bytes is not a valid AES key length; this still yields null instead of throwing.
        assertNull(DecryptAndCheck.decryptAndCheck(fresh, "short"));
    }
}
