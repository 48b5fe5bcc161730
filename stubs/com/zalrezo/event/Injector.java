package com.zalrezo.event;

/**
 * Stand-in for the input-injection library's injector (the real one is native and not to be
 * had): only the clean-up calls that ScriptRunner makes after each run.
 */
public class Injector {
    private static Object[] pointerInfoArray = null;
    private static boolean isAnjianIm = false;

    public static void releasePointerInfoArray() {
        pointerInfoArray = null;
    }

    public static void resetIsAnjianIm() {
        isAnjianIm = false;
    }
}
