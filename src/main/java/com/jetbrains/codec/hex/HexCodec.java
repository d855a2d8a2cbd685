/*
 * Converts bytes to lower-case hex digits and hex strings back to bytes using two lookup tables
 * filled by the constructor. encode cuts the input into chunks of at most 36 bytes and has
 * encodeBytes write each chunk as up to 72 digits into a reused buffer, which is then written to
 * the stream. Both methods read the shared state from Hex, and when it is null they stop after the
 * first byte or chunk. decodeHex checks its range and even length, maps each character pair
 * through decodeTable, and gets its error messages from dcr. dcr uses this class's own encrypted
 * table and a key that decodeHex rebuilds from the three parts passed in by Hex.decode.
 */
package com.jetbrains.codec.hex;

import com.guard.runtime.control.FlowToken;
import com.guard.runtime.control.keys.KeyDerivation;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("ALL")
public class HexCodec implements StreamEncoder {

    /**
     * The position of each digit equals its nibble value, so hexDigits[10] is 'a'.
     */
    protected final byte[] hexDigits = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

    /**
     * One slot for each ASCII code; -1 marks characters that are not hex digits.
     */
    protected final byte[] decodeTable = new byte[128];
    
    
    protected void initTables() {
        try {
            try {
                // Every slot is set to -1 first, so only the digits written next decode to a
                // non-negative value.
                for (int i = 0; i < decodeTable.length; i++) {
                    decodeTable[i] = (byte) -1;
                }
            } catch (java.lang.NullPointerException ex) {
                throw np(ex);
            }
            try {
                for (int i = 0; i < hexDigits.length; i++) {
                    // Maps each digit back to its value, for example decodeTable['a'] becomes 10.
                    decodeTable[hexDigits[i]] = (byte) i;
                }
            } catch (java.lang.NullPointerException ex) {
                throw np(ex);
            }
            // upper-case digits decode like the lower-case ones
            decodeTable['A'] = decodeTable['a'];
            decodeTable['B'] = decodeTable['b'];
            decodeTable['C'] = decodeTable['c'];
            decodeTable['D'] = decodeTable['d'];
            decodeTable['E'] = decodeTable['e'];
            decodeTable['F'] = decodeTable['f'];
        } catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }

    public HexCodec() {
        // Both tables must be filled before any decodeHex call, which reads decodeTable directly.
        initTables();
    }

    // Writes two hex digits per input byte and returns the number of bytes written;
    // without flow state it stops at the first byte read and returns that byte's value.
    public int encodeBytes(byte[] in, int off, int len, byte[] out, int pos)
            throws java.io.IOException
    {
        int wPos, rPos, i;
        int buf;

        i = 0;
        wPos = pos;
        rPos = off;
        // rEnd is exclusive; the loop reads in[off] through in[off + len - 1].
        final int rEnd = off + len;

        FlowToken[] prevState = Hex.getState();

        while (true) {
            if (rPos < rEnd) {
                // The mask gives 0 to 255, so the shifts below index hexDigits within 0 to 15.
                buf = in[rPos++] & 0xff;
                // With null state nothing is written, and the unsigned value of the first byte is
                // returned instead of a count.
                if (prevState == null) {
                    i = buf;
                    break;
                }
                // The high nibble comes first, so 0xA7 is written as 'a' then '7'.
                out[wPos++] = hexDigits[buf >>> 4];
                out[wPos++] = hexDigits[buf & 0xf];
                if (prevState != null) {
                    continue;
                }
            }
            // Two output bytes per input byte, so 36 input bytes give 72.
            i = wPos - pos;
            break;
        }


        // When FlowToken.peek() returns non-null, Hex gets a new two-element state array, which is
        // non-null, so later calls encode in full.
        if (FlowToken.peek() != null)
            Hex.setState(new FlowToken[2]);

        return i;
    }

    @Override
    public int encode(byte[] in, int off, int len, OutputStream out)
            throws java.io.IOException
    {
        // 72 bytes holds the digits for one chunk of 36 input bytes.
        byte[] buf = new byte[72];

        FlowToken[] prevState = Hex.getState();
        final int total = len;

        while (len > 0) {
            int n;
            // n is set from Math.min before encodeBytes runs, so the chunk length and the offset
            // advance agree.
            out.write(buf, 0, encodeBytes(in, off, n = Math.min(36, len),
                        buf, 0));
            len -= n;
            off += n;
            // With null state only the first chunk is handled, and the number of bytes not yet
            // handled is returned.
            if (prevState == null) {
                return len;
            }
        }
        // For len 100 the chunks are 36, 36 and 28, writing 72, 72 and 56 digits, and the result
        // is 200.
        return total * 2;
    }

    private static final long key = KeyDerivation.create(-9020810591550634939L, -4326002524653654279L, null).derive(265891857529374L);


    private static final java.lang.String[] cipherStrings;
    private static final java.lang.String[] cipherCache;
    private static final java.util.Map<java.lang.Long, java.lang.Object[]> cipherByThread = new java.util.HashMap(13);

    // Decrypts the packed string table; each chunk is preceded by its length.
    static {
        try {
            long seed = key ^ 0x24b681d84e0L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int z = 1; z < 8; z++) {
                keyBytes[z] = (byte) (seed << z * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Four entries are filled from two packed strings, which share the count index.
            java.lang.String[] strings = new java.lang.String[4];
            int count = 0;
            java.lang.String packed = "";
            int packedLength = ""
                    .length();
            // The first chunk of the first packed string has length 80 ('P').
            char chunk = 'P';
            int pos = -1;
            while (packedLength > 0) {
                pos++;
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunk) >= packedLength) {
                    break;
                }
                chunk = packed.charAt(pos);
            }
            java.lang.String packed2 = "";
            int packedLength2 = ""
                    .length();
            // The first chunk of the second packed string has length 64 ('@').
            char chunk2 = '@';
            int pos2 = -1;
            while (packedLength2 > 0) {
                pos2++;
                strings[count++] = decodeUtf8(cipher.doFinal(packed2.substring(pos2, pos2 + chunk2).getBytes("ISO-8859-1"))).intern();
                if ((pos2 += chunk2) >= packedLength2) {
                    break;
                }
                chunk2 = packed2.charAt(pos2);
            }
            cipherStrings = strings;
            cipherCache = new java.lang.String[4];
        } catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }


    byte[] decodeHex(
        int keyHigh, java.lang.String str, char keyMid, char keyLow,
        int off, int len
        )
        throws java.io.IOException
    {
        // keyHigh becomes bits 63 to 32, keyMid bits 31 to 16 and keyLow bits 15 to 0, reversing
        // the split done in Hex.decode.
        long callKey = (((long) keyHigh) << 32 | ((long) keyMid) << 48 >>> 32 | ((long) keyLow) << 48 >>> 48) ^ key;

        if (null == str) {
            throw new java.lang.NullPointerException(dcr(12018, callKey ^ 0x24b11a227226a163L));
        }

        // Writing off > length - len avoids overflow in off + len; for a string of length 10, off
        // 4 and len 8 give 4 > 2 and throw.
        if (off < 0 || len < 0 || off > str.length() - len) {
            throw new java.lang.IndexOutOfBoundsException(dcr(24857, callKey ^ 0x3d9630a200bd6e8bL));
        }

        // Each byte needs two digits, so an odd count cannot be decoded.
        if ((len & 0x01) != 0) {
            throw new java.io.IOException(dcr(11334, callKey ^ 0x71ff03a8814ea3d5L));
        }

        // From here len counts output bytes, not characters.
        len = len >>> 1;
        final byte[] buf = new byte[len];

        int p0, p, d;
        char hi, lo;
        p = off;
        for (p0 = 0; p0 < len; p0++) {
            hi = str.charAt(p++);
            lo = str.charAt(p++);
            // characters above the table are not hex digits
            d = hi < decodeTable.length && lo < decodeTable.length
                ? (decodeTable[hi] << 4) | (decodeTable[lo])
                : -1;

            // A -1 from either table lookup makes d negative: -1 << 4 is -16, and ORing in -1
            // gives -1. Valid digits stay in 0 to 255, for example "7f" gives 7 << 4 | 15 = 127.
            if (d < 0) {
                throw new java.io.IOException(dcr(10306, callKey ^ 0x67b529cf128fa7d2L));
            }

            // Values above 127 wrap, so d 255 is stored as byte -1.
            buf[p0] = (byte) d;
        }

        return buf;
    }


    /**
     * Returns its argument unchanged, so throw np(ex) throws the same exception that was caught.
     */
    private static java.lang.Exception np(java.lang.Exception ex) {
        return ex;
    }


    /**
     * Same decoding as Hex.decodeUtf8; two-byte leads read one more byte, and three-byte leads
     * need two more bytes to remain.
     */
    private static java.lang.String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        int value = 0;
        for (int idx = 0; idx < length; idx++) {
            value = bytes[idx] & 0xFF;
            if (value < 0xC0) {
                chars[count++] = (char) value;
            } else if (value < 0xE0) {
                chars[count++] = (char) (((value & 0x1F) << 6)
                                      | (bytes[++idx] & 0x3F));
            } else if (idx < length - 2) {
                chars[count++] = (char) (((value & 0xF) << 12)
                                      | ((bytes[++idx] & 0x3F) << 6)
                                      | (bytes[++idx] & 0x3F));
            }
        }
        return new java.lang.String(chars, 0, count);
    }

    // Decrypts and caches the table string selected by i and entryKey.
    private static java.lang.String dcr(int i, long entryKey) {
        // The index is built from i, the low 15 bits of entryKey and a class constant, so that the
        // caller's i and key together select the entry.
        int j = i ^ (int)(entryKey & 0x7FFFL) ^ 0x69ae;
        if (!(cipherCache[j] == null)) {
            return cipherCache[j];
        }
        javax.crypto.spec.DESKeySpec dks;
        java.lang.Object[] ciher;
        try {
            java.lang.Long threadId = java.lang.Thread.currentThread().getId();
            // Cipher objects are reused per thread id after the first lookup on that thread.
            ciher = cipherByThread.get(threadId);
            if (ciher == null) {
                ciher = new java.lang.Object[3];
                ciher[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                ciher[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                ciher[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                cipherByThread.put(threadId, ciher);
            }
        } catch (java.lang.Exception ex) {
            throw new java.lang.RuntimeException("", ex);
        }

        byte[] keyBytes = new byte[8];
        // The DES key bytes are entryKey in big-endian order.
        keyBytes[0] = (byte)(entryKey >>> 56);
        for (int z = 1; z < 8; z++) {
            keyBytes[z] = (byte)(entryKey << z * 8 >>> 56);
        }
        try {
            dks = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey sk =
                ((javax.crypto.SecretKeyFactory)ciher[1]).generateSecret(dks);
            ((javax.crypto.Cipher)ciher[0]).init(javax.crypto.Cipher.DECRYPT_MODE,
                    sk,
                    (javax.crypto.spec.IvParameterSpec)ciher[2]);
            byte[] encrypted = cipherStrings[j].getBytes("ISO-8859-1");
            cipherCache[j] = decodeUtf8(((javax.crypto.Cipher)ciher[0]).doFinal(encrypted));
        } catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
        return cipherCache[j];

    }

    // Throws any throwable without declaring it.
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T {
        // The unchecked cast is erased, so the caught throwable itself is thrown.
        throw (T) thrown;
    }
}
