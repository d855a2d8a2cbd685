/*
 * Unchecked exception from Hex.encodeBytes that stores the underlying failure in its own field and
 * returns it from getCause.
 */
package com.jetbrains.codec.hex;

@SuppressWarnings("ALL")
public class HexEncodeException extends java.lang.IllegalStateException {
    private Throwable cause;

    HexEncodeException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
