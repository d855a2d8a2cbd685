/*
 * Holds a table of DES-encrypted strings and returns their plaintext by integer selector. The
 * static initializer derives a class key, decrypts packed encoded strings chunk by chunk into the
 * strings array, and allocates a cache of the same size. resolveMessage XORs the caller's key with
 * the class key and a per-case constant, then decryptEntry takes a slot from the low bits of that
 * mixed key, decrypts the slot's entry with a DES key built from the whole mixed key, and caches
 * the plaintext. decryptEntry keeps its Cipher objects per thread in a shared map.
 */
package com.calnodor.secure;

import com.guard.runtime.control.keys.KeyDerivation;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable {
    private final static long key;
    private final static String[] strings;
    private final static String[] decryptedCache;
    /**
     * Maps a thread id to a Cipher, a DES key factory and a zero IV, so each thread reuses its own
     * stateful Cipher across init and doFinal.
     */
    private static final Map cipherByThread = new HashMap(13);

    static{
key = KeyDerivation.create(8353903905179935087L, 6430318208353586777L, null).derive(83310524278415L);

        try {
            final long seed = 0x1ecbc72fa8d6L ^ key;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[10];
            int count = 0;
            String encoded = "";
            int length = encoded.length();
            // The first chunk has a fixed length of 24 chars; each later chunk's length is the
            // char just before it.
            int chunk = 24;
            int offset = -1;

            // Each chunk after the first is prefixed by a char holding its length
            while (true) {
                // Steps past the length char; on the first pass this only moves offset from -1 to
                // 0.
                offset++;
                // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value,
                // recovering ciphertext that was stored as chars.
                decoded[count++] = decodeBytes(cipher.doFinal(encoded.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                // With the first chunk at 24, offset goes from 0 to 24; if more remains, the char
                // at 24 gives the next length and the next chunk starts at 25.
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = encoded.charAt(offset);
            }

            // The second packed string starts again with a fixed first chunk of 16 and appends
            // after the first string's entries in the same array.
            encoded = "";
            length = encoded.length();
            chunk = 16;
            offset = -1;

            while (true) {
                offset++;
                decoded[count++] = decodeBytes(cipher.doFinal(encoded.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = encoded.charAt(offset);
            }

            strings = decoded;
            // One cache slot per table entry, filled lazily by decryptEntry.
            decryptedCache = new String[10];
        } catch (Throwable e){
            throw rethrow(e);
        }
    }

        public static String resolveMessage(long key, int what)
        {
            // Each case XORs in a fixed constant and passes a fixed index; unless the resulting
            // slot falls within 0 to 9, the array access in decryptEntry throws.
            key ^= StringTable.key;
            try {
                switch (what)
                {
                    case 1:
                        key ^= 0x2298e7f7539d4dbdL;
                        return decryptEntry(19308, key);

                    case 4:
                        key ^= 0x7e713af3fcf4d42L;
                        return decryptEntry(19352, key);

                    case 5:
                        key ^= 0x63a97ec663ddb5ceL;
                        return decryptEntry(13077, key);

                    case 6:
                        key ^= 0x42f86e8b245434d0L;
                        return decryptEntry(12809, key);

                    case 7:
                        key ^= 0x2a0753e997d1cbe2L;
                        return decryptEntry(19772, key);

                    case 8:
                        key ^= 0x3761babcf21ef741L;
                        return decryptEntry(29085, key);

                    case 9:
                        key ^= 0x2a0a4132bd4832a8L;
                        return decryptEntry(13424, key);

                    case 10:
                        key ^= 0x184e91e991dd205fL;
                        return decryptEntry(9858, key);

                    case 11:
                        key ^= 0x3685b68d079bc17bL;
                        return decryptEntry(18347, key);

                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            // A selector with no case, such as 2 or 3, falls through to here; the message is
            // another table entry followed by the selector.
            throw new IllegalArgumentException(decryptEntry(16363, key ^ 0x71ff58d1103c3934L) + what);
        }
        private static String decryptEntry(int index, long entryKey) {
            try {
                // Only the low 15 bits of the key choose the slot: index 5 with low bits 23653
                // gives 5 ^ 23653 ^ 23648 = 0.
                int slot = index ^ (int)(entryKey & 32767L) ^ 23648;
                // A filled slot is returned as is, so the key only affects the first request for
                // that slot.
                if (decryptedCache[slot] == null) {
                    Object[] cipherParts;
                    try {
                        Long threadId = Thread.currentThread().getId();
                        cipherParts = (Object[])cipherByThread.get(threadId);
                        if (cipherParts == null) {
                            cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                            cipherByThread.put(threadId, cipherParts);
                        }
                    } catch (Exception e) {
                        // Failure to get the DES cipher or key factory is wrapped in an unchecked
                        // exception.
                        throw new RuntimeException("", e);
                    }

                    byte[] keyBytes = new byte[8];
                    // The full 64-bit entry key becomes the DES key, most significant byte first,
                    // as in the static initializer.
                    keyBytes[0] = (byte)(entryKey >>> 56);

                    for(int i = 1; i < 8; ++i) {
                        keyBytes[i] = (byte)(entryKey << i * 8 >>> 56);
                    }

                    DESKeySpec spec = new DESKeySpec(keyBytes);
                    SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
                    ((Cipher)cipherParts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherParts[2]);
                    byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                    // The second decryption's result is stored, so later calls for this slot skip
                    // key setup and decryption.
                    decryptedCache[slot] = decodeBytes(((Cipher)cipherParts[0]).doFinal(encrypted));
                }

                return decryptedCache[slot];
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

    // Decodes one-, two- and three-byte UTF-8 style sequences into chars
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 0xC0 map straight to one char; the branches below combine two- and
            // three-byte forms as in DateUtils.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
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
        // Always throws; the return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
