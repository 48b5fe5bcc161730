/*
 * Routes each decoded IpcMessage by its cmd number to one long-lived ScriptRunner: commands 1 and
 * 2 pass on a single string, 3 builds a ScriptRequest and starts a run, 7, 8 and 9 stop, pause and
 * resume, and 16 closes the socket. Any other number does nothing. Because the runner lives as
 * long as the handler, every message on a connection acts on the same runner, and onDisconnected
 * tells it to exit once the connection is gone.
 */
package com.zalrezo.mobileanjian.ipc.script;

import com.zalrezo.mobileanjian.ipc.core.common.ScriptRequest;
import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.socket.IpcSocket;

/**
 * Hands each message from the app to the ScriptRunner; a null message (a frame that did not
 * parse) is passed over.
 */
public class MessageHandler {
    private final IpcSocket socket;
    private final ScriptRunner runner = new ScriptRunner();

    public MessageHandler(IpcSocket socket) {
        this.socket = socket;
    }

    public final void handle(Ipc.IpcMessage msg) {
        if (msg == null) {
            return;
        }

        // The repeated-field getters throw IndexOutOfBoundsException when a message carries fewer
        // values than a case reads, such as a command 3 with fewer than five ints or six strings.
        switch(msg.getCmd()) {
            case 1:
                this.runner.initRunner(msg.getArg2(0));
                break;
            case 2:
                this.runner.request(msg.getArg2(0));
                break;
            case 3:
                // arg1 = [repeatCount, runMinutes, runOption, runFlag, debug]; arg2 = [scriptPath,
                // arg, runningDir, fallbackPath, fallbackArg, fallbackDir]
                ScriptRequest request = new ScriptRequest();
                request.repeatCount = msg.getArg1(0);
                request.runMinutes = msg.getArg1(1);
                request.runOption = msg.getArg1(2);
                request.runFlag = msg.getArg1(3);
                request.scriptPath = msg.getArg2(0);
                request.arg = msg.getArg2(1);
                request.runningDir = msg.getArg2(2);
                // Only a non-empty data field selects a data run. Otherwise scriptData stays null,
                // runFromData stays false, and scriptPath is used.
                if (!msg.getData().isEmpty()) {
                    request.scriptData = msg.getData();
                    request.runFromData = true;
                }
                this.runner.setRequest(request);
                // The fallback triple, arg2[3..5], goes to setPaths rather than into the request's
                // fallback fields.
                this.runner.setPaths(msg.getArg2(3), msg.getArg2(4), msg.getArg2(5));
                // Debug is on only when arg1[4] is exactly 1, so 0 or 2 both give a normal run.
                this.runner.start(msg.getArg1(4) == 1);
                break;
            case 7:
                this.runner.stop();
                break;
            case 8:
                this.runner.pause();
                break;
            case 9:
                this.runner.resume();
                break;
            case 16:
                this.socket.close();
                break;
        }
    }

    public final void onDisconnected() {
        this.runner.exit();
    }
}
