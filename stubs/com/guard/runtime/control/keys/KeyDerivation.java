// Stand-in for the obfuscator's runtime, which is not available: it derives a
// long from the two seeds and the argument, and reproduces no key of the real runtime.
package com.guard.runtime.control.keys;

public final class KeyDerivation {
    private final long seedHigh;
    private final long seedLow;

    private KeyDerivation(long seedHigh, long seedLow) {
        this.seedHigh = seedHigh;
        this.seedLow = seedLow;
    }

    public static KeyDerivation create(long seedHigh, long seedLow, Object context) {
        return new KeyDerivation(seedHigh, seedLow);
    }

    public long derive(long salt) {
        return Long.rotateLeft(seedHigh ^ salt, 21) + seedLow * 31 ^ salt;
    }
}
