/*
 * Reads the arguments by position, so with only TEXT given the hex lines print before the date
 * line fails.
 */
import com.calnodor.secure.DateUtils;
import com.jetbrains.codec.hex.Hex;

import java.nio.charset.StandardCharsets;

// Hex-encodes a text, decodes it back from upper case, and makes a date.
// Arguments: TEXT YEAR MONTH DAY, with MONTH from 1 to 12.
public class Example {
    public static void main(String[] args) {
        byte[] hex = Hex.encode(args[0].getBytes(StandardCharsets.UTF_8), 0, 0L);
        String text = new String(hex, StandardCharsets.US_ASCII);
        System.out.println("hex:     " + text);
        System.out.println("decoded: " + new String(Hex.decode(0L, text.toUpperCase(), (byte) 0), StandardCharsets.UTF_8));
        // makeDate takes a zero-based Calendar month, hence the minus one; its result is GMT
        // midnight, which toInstant prints as T00:00:00Z.
        System.out.println("date:    " + DateUtils.makeDate(0L, Integer.parseInt(args[1]),
                Integer.parseInt(args[2]) - 1, Integer.parseInt(args[3]), (byte) 0).toInstant());
    }
}
