package com.zalrezo.event;

/**
 * Stand-in for the input-injection library's event state (the real one is native and not to be
 * had): only the reset that ScriptRunner calls after each run.
 */
public class EventState {
    private static int pressedKeys = 0;

    public static void reset() {
        pressedKeys = 0;
    }
}
