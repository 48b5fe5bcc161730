package com.zalrezo.mobileanjian.ipc.core.common;

import com.google.protobuf.ByteString;

/**
 * One run of a script, as the app asked for it. scriptData is null unless the script came as data.
 */
public class ScriptRequest {
    public String scriptPath;
    public String arg;
    public String runningDir;
    public String fallbackPath;
    public String fallbackArg;
    public String fallbackDir;
    public ByteString scriptData = null;
    /**
     * Set together with scriptData, and only when the message carried non-empty data.
     */
    public boolean runFromData;
    public int repeatCount;
    public int runMinutes;
    public int runOption;
    public int runFlag;
}
