/*
 * Turns byte arrays into hex output and hex strings back into bytes through one shared HexCodec
 * created when the class loads. encode packs its two seed arguments into a long and passes the
 * whole array to encodeBytes, which collects the codec's output in a ByteArrayOutputStream. decode
 * splits a key derived from its arguments into three parts for HexCodec.decodeHex. Failures on
 * either path are wrapped in HexEncodeException or HexDecodeException, whose message prefix comes
 * from dcr, which decrypts and caches entries of a string table built in the static initializer.
 * The static state array, set to a non-null array during class loading, is read by HexCodec: when
 * it is null, encoding stops after the first input byte.
 */
package com.jetbrains.codec.hex;

import com.guard.runtime.control.FlowToken;
import com.guard.runtime.control.keys.KeyDerivation;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("ALL")
public class Hex {
    private static final HexCodec codec;

    // seedHigh and seedLow form the key for the error-message strings
    public static byte[] encode(
            byte[] data, int seedHigh, long seedLow)
    {
        // seedHigh fills the upper 32 bits and the low 32 bits of seedLow fill the lower half; for
        // example seedHigh 1 with seedLow 0xFFFFFFFF00000002 gives 0x0000000100000002 before the
        // XOR with key and the constant.
        return encodeBytes(data, 0, ((long) seedHigh << 32 | seedLow << 32 >>> 32) ^ key ^ 0x742d49efa596L, data.length);
    }


    public static byte[] encodeBytes(
        byte[]  data, int off, long seed, int length)
    {

        // callKey is only used to pick the key for the error message below.
        long callKey = key ^ seed;

        // The state is read once before encoding, so a change made during encoding does not affect
        // the check after it.
        FlowToken[] prevState = Hex.getState();

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte[] r = null;
        try {
            // The codec's int result is not used; the output is taken from bOut afterwards.
            codec.encode(data, off, length, bOut);
        } catch (Exception e) {
            // The original exception stays available as the cause, and its message is appended to
            // the decrypted prefix.
            throw new HexEncodeException(dcr(29742, callKey ^ 0x6d8c6c55bc4ecc1L) + e.getMessage(), e);
        }

        r = bOut.toByteArray();

        // FlowToken.record is called only when the state was null on entry.
        if (prevState == null)
            FlowToken.record("");


        return r;
    }

    public static byte[] decode(long keyHigh, java.lang.String str, byte keyLow) {
        // keyHigh is shifted left by 8 and the unsigned value of keyLow fills the low 8 bits, so
        // keyLow -1 contributes 0xFF; the top 8 bits of keyHigh are shifted out.
        long callKey = (keyHigh << 8 | ((long) keyLow) << 56 >>> 56) ^ key;

        long codecKey = callKey ^ 0x1cd4ef89fdecL;

        // The key is split as 32/16/16 bits; 0x1122334455667788 gives high 0x11223344, mid 0x5566
        // and low 0x7788, and decodeHex puts them back in the same order before its own XOR.
        int codecKeyHigh = (int) (codecKey >>> 32);
        int codecKeyMid = (int) (codecKey << 32 >>> 48);
        int codecKeyLow = (int) (codecKey << 48 >>> 48);

        byte[] b = null;
        try {
            // A null str throws NullPointerException at str.length() inside the try, so it also
            // ends up as a HexDecodeException.
            b = codec.decodeHex(codecKeyHigh, str, (char) codecKeyMid, (char) codecKeyLow, 0, str.length());
        } catch (Exception e) {
            throw new HexDecodeException(dcr(11899, callKey ^ 0x3833cf7f5543091eL) + e.getMessage(), e);
        }
        return b;
    }

    /**
     * A plain static field with no synchronization, shared by every caller of Hex and HexCodec.
     */
    public static void setState(FlowToken[] state) {
        Hex.state = state;
    }

    public static FlowToken[] getState() {
        return state;
    }

    private static FlowToken[] state;



    /**
     * Static initializers run in textual order, so key is set before the static block below reads
     * it.
     */
    private static final long key = KeyDerivation.create(4732096162275077985L, -974153679144591370L, null).derive(243387124460249L);


    /**
     * cipherStrings holds the encrypted entries, cipherCache their decrypted text by the same
     * index, and cipherByThread one set of DES objects per thread id.
     */
    private static final java.lang.String[] cipherStrings;
    private static final java.lang.String[] cipherCache;
    private static final java.util.Map<java.lang.Long, java.lang.Object[]> cipherByThread = new java.util.HashMap(13);

    // Sets the initial flow state, decrypts the packed string table and creates the codec.
    static {
        try {
            FlowToken[] initial = new FlowToken[1];
            long seed = key ^ 0x70de68b4a2d3L;
            // From here getState returns a non-null array, so HexCodec encodes the full input.
            setState(initial);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key bytes are the seed in big-endian order, so seed 0x0102030405060708 gives
            // bytes 01 through 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int z = 1; z < 8; z++) {
                keyBytes[z] = (byte) (seed << z * 8 >>> 56);
            }
            // The IV is eight zero bytes, the same as the one dcr uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            java.lang.String[] strings = new java.lang.String[2];
            int count = 0;
            java.lang.String packed = "";
            int packedLength = ""
                    .length();
            // Each encrypted chunk is preceded by one char holding its length; the first length,
            // 56 here ('8'), is given by this literal instead.
            char chunk = '8';
            int pos = -1;
            while (packedLength > 0) {
                pos++;
                // pos was first advanced past the length char; ISO-8859-1 maps each char to
                // exactly one byte before decryption.
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                // After the chunk, pos points at the next length char; for a first chunk of 56
                // that char is at index 56 and the next chunk starts at 57.
                if ((pos += chunk) >= packedLength) {
                    break;
                }
                chunk = packed.charAt(pos);
            }
            cipherStrings = strings;
            cipherCache = new java.lang.String[2];
            // The codec is created last, after the string tables exist.
            codec = new HexCodec();
        } catch (java.lang.Throwable t) {
            // rethrow lets any Throwable leave the initializer unchanged; the throw keyword only
            // satisfies the compiler.
            throw rethrow(t);
        }
    }


    /**
     * Decodes one-, two- and three-byte UTF-8 sequences; for example C3 A9 gives (0x03 << 6) |
     * 0x29 = 0xE9. Bytes below 0xC0 map directly to a char, and a three-byte lead with fewer than
     * two bytes after it is dropped; since each char uses at least one byte, a char array of the
     * input length is always large enough.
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
        // The table index comes from i, the low 15 bits of entryKey and a class constant, so the
        // caller's i and key together select the entry.
        int j = i ^ (int)(entryKey & 0x7FFFL) ^ 0x37f0;
        // Each entry is decrypted at most once and then served from the cache.
        if (!(cipherCache[j] == null)) {
            return cipherCache[j];
        }
        javax.crypto.spec.DESKeySpec dks;
        java.lang.Object[] ciher;
        try {
            // The Cipher and key factory are created once per thread id and reused for later
            // lookups on that thread.
            java.lang.Long threadId = java.lang.Thread.currentThread().getId();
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
        // The DES key is taken from entryKey in big-endian byte order, as in the static
        // initializer.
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
        // The cast to T is unchecked and erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
