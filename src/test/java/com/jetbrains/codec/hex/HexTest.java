/*
 * Checks the hex codec through its static helpers and through HexCodec directly: encoding gives
 * lower-case pairs, slices follow their offset and length, and decoding takes either case and
 * rejects non-ASCII characters just as it rejects any other non-digit.
 */
package com.jetbrains.codec.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexTest {
    // 40 bytes, over one 36-byte chunk, from 0x00 to 0xff
    private static final String HEX =
            "00254a6f94b9de03284d7297bce1062b50759abfe4092e53789dc2e70c31567ba0c5ea0f34597eff";

    private static byte[] data() {
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            // The byte cast wraps, so for i = 7 the value 259 is stored as 0x03, the eighth pair
            // of HEX.
            data[i] = (byte) (i * 37);
        }
        data[39] = (byte) 0xff;
        return data;
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    public void encodeGivesLowerCaseHexOfAllBytes() {
        assertEquals(HEX, ascii(Hex.encode(data(), 7, 11L)));
    }

    @Test
    public void encodeBytesGivesHexOfTheSliceAlone() {
        // Offset 5 and count 4, the second and fourth arguments, select bytes 5 to 8, which are
        // 0xb9 0xde 0x03 0x28.
        assertEquals("b9de0328", ascii(Hex.encodeBytes(data(), 5, 3L, 4)));
    }

    @Test
    public void decodeReadsUpperAndLowerCaseAlike() {
        byte[] expected = {0, (byte) 0xff, (byte) 0xab, 0x7e};
        assertArrayEquals(expected, Hex.decode(1L, "00FFab7E", (byte) 2));
        assertArrayEquals(expected, Hex.decode(1L, "00ffAB7e", (byte) 2));
    }

    private static String decodeFailure(String str) {
        try {
            // Returning toString lets two failures be compared by exception type and message, and
            // null marks a string that decoded.
            new HexCodec().decodeHex(1, str, 'a', 'b', 0, str.length());
            return null;
        } catch (Throwable t) {
            return t.toString();
        }
    }

    @Test
    public void decodeRejectsCharactersAboveAsciiLikeOtherNonHexDigits() {
        assertNotNull(decodeFailure("zz"));
        assertEquals(decodeFailure("zz"), decodeFailure("\u00e90"));
        assertEquals(decodeFailure("zz"), decodeFailure("0\u0100"));
    }

    @Test
    public void streamEncoderWritesTheSliceAndCountsTheBytesWritten() throws Exception {
        StreamEncoder encoder = new HexCodec();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Length 38 from offset 2 gives 76 characters, which the return value counts, and the text
        // skips the first four characters of HEX.
        assertEquals(76, encoder.encode(data(), 2, 38, out));
        assertEquals(HEX.substring(4), out.toString(StandardCharsets.US_ASCII));
    }
}
