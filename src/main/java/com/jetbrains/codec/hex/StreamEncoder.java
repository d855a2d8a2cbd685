/*
 * Interface for writing the encoded form of a byte range to an output stream.
 */
package com.jetbrains.codec.hex;

@SuppressWarnings("ALL")
public interface StreamEncoder {

     int encode(
        byte[] in, int off, int len,
        java.io.OutputStream out
        )
        throws java.io.IOException;
}
