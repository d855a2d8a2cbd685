// Stand-in for the obfuscator's runtime, which is not available: it keeps the
// last token recorded.
package com.guard.runtime.control;

public final class FlowToken {
    private static FlowToken last;

    private FlowToken() {
    }

    public static void record(String name) {
        last = new FlowToken();
    }

    public static FlowToken peek() {
        return last;
    }
}
