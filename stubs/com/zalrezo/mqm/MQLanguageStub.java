package com.zalrezo.mqm;

import com.zalrezo.mobileanjian.ipc.log.NativeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the native script engine, which is not to be had. A run reads the script's text
 * and, for each pass, adds each non-blank line to NativeLog, one short step a line, so that
 * Pause (until Resume), Stop and a time limit can act. repeatCount > 0 gives that many passes,
 * otherwise it runs until stopped; a script sent as data runs once. Returns 0 when it ends by
 * itself, 1 when stopped, -1 when the file can't be read.
 */
public class MQLanguageStub {
    private static final long STEP_MS = 50;
    private boolean paused = false;
    private boolean stopped = false;

    public int Run(String scriptPath, String arg, String runningDir, int runOption, int repeatCount, int runFlag) {
        try {
            return this.run(Files.readAllBytes(Paths.get(scriptPath)), repeatCount);
        } catch (IOException e) {
            return -1;
        }
    }

    public int Run(byte[] scriptData, String arg, String runningDir) {
        return this.run(scriptData, 1);
    }

    public int Debug(String scriptPath, String arg, String runningDir, int repeatCount) {
        return this.Run(scriptPath, arg, runningDir, 0, repeatCount, 0);
    }

    public void InitRunner(String unused, String param) {
        NativeLog.addExtraLog(param);
    }

    public void Request(String param) {
        NativeLog.addExtraLog(param);
    }

    public synchronized void Pause() {
        this.paused = true;
    }

    public synchronized void Resume() {
        this.paused = false;
        this.notifyAll();
    }

    public synchronized void Stop() {
        this.stopped = true;
        this.notifyAll();
    }

    private int run(byte[] script, int passes) {
        synchronized(this) {
            this.paused = false;
            this.stopped = false;
        }
        String[] lines = new String(script, StandardCharsets.UTF_8).split("\n");
        for (int pass = 0; passes <= 0 || pass < passes; pass++) {
            for (String line : lines) {
                if (!this.step()) {
                    return 1;
                }
                if (!line.isBlank()) {
                    NativeLog.addExtraLog(line.strip());
                }
            }
        }
        return 0;
    }

    // Waits one step, and while paused; false once stopped.
    private synchronized boolean step() {
        try {
            this.wait(STEP_MS);
            while (this.paused && !this.stopped) {
                this.wait();
            }
        } catch (InterruptedException e) {
            return false;
        }
        return !this.stopped;
    }
}
