/*
 * Prints one log line to standard output, with no level or timestamp.
 */
package com.zalrezo.mobileanjian.ipc.core.common;

public class ClientLog {
    public static void log(String msg) {
        System.out.println(msg);
    }
}
