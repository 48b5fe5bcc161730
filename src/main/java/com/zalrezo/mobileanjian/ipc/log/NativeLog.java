package com.zalrezo.mobileanjian.ipc.log;

/**
 * The script engine's extra log: the lines it adds during a run, sent back with command 6.
 */
public class NativeLog {
    private static final StringBuilder extraLog = new StringBuilder();

    public static synchronized void addExtraLog(String line) {
        // Every line gets a trailing '\n', so lines a and b read back as "a\nb\n".
        extraLog.append(line).append('\n');
    }

    public static synchronized String getExtraLog() {
        return extraLog.toString();
    }

    /**
     * Synchronized with the appends, so a reset never splits a line.
     */
    public static synchronized void reset() {
        extraLog.setLength(0);
    }
}
