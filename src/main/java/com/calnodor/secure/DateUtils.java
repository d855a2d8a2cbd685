/*
 * Builds Date values for a year, month and day in a time zone whose identifier is decrypted once,
 * when the class loads. The static initializer derives a long key, turns it into an eight-byte DES
 * key, decrypts the stored identifier with DES in CBC mode and a zero IV, decodes the bytes into
 * chars and interns the result. makeDate resolves that zone and passes a new US-locale calendar to
 * dateFrom.
 */
package com.calnodor.secure;

import com.guard.runtime.control.keys.KeyDerivation;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateUtils {
    private final static long key;
    private static final String timeZoneId;


    static{
key = KeyDerivation.create(6959101127059217324L, 7042039664136394530L, null).derive(28333889885210L);

        try {
            final long seed = 0x6618c0e7f973L ^ key;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // The seed is split most significant byte first, so byte i holds bits 63-8i down to
            // 56-8i: for example seed 0x0102030405060708 gives key bytes 01 through 08.
            keyBytes[0] = (byte)(seed >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            timeZoneId = decodeBytes(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable e){
            throw rethrow(e);
        }
    }

    public static Date makeDate(long key, int year, int month, int day, byte ctx) {
        long mixedKey = (key << 8 | (long) ctx << 56 >>> 56) ^ DateUtils.key;
        // TimeZone.getTimeZone returns GMT for an identifier it does not recognise, so a bad
        // decrypted value still yields a date.
        return dateFrom(year, month, day, Calendar.getInstance(TimeZone.getTimeZone(timeZoneId), Locale.US));
    }

    public static Date dateFrom(int year, int month, int day, Calendar calendar) {
        // Clearing first drops the current time and any earlier fields, so the result is midnight
        // at the start of that day; month is zero-based as in Calendar, so 0 is January.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    // Decodes one-, two- and three-byte UTF-8 style sequences into chars
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Any byte below 0xC0 becomes one char, so 0x80 to 0xBF count as single chars and are
            // not treated as continuation bytes.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // In the two-byte form the lead's low five bits give the high part: 0xC3 0xA9
                // gives (0x03 << 6) | 0x29 = 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that declares none; the throw
        // always happens, so the declared return value is never produced.
        throw (T) thrown;
    }

}
