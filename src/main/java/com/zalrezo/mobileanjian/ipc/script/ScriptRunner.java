/*
 * Runs scripts through one lazily created MQLanguageStub and reports each run to the client over
 * ClientService. The constructor starts a WorkerThread, which takes Message items from a bounded
 * queue and handles stub init, requests and data-backed scripts in order. File scripts instead get
 * a fresh RunThread each. A caller sets the request with setRequest (and optionally setPaths)
 * before start, because start and runScript read it, and both setters are ignored while the
 * running flag is set. Timed runs share a Timer and the timerIdle flag with stop, which fires any
 * armed stop task early.
 */
package com.zalrezo.mobileanjian.ipc.script;

import android.os.Looper;

import com.zalrezo.event.EventState;
import com.zalrezo.event.Injector;
import com.zalrezo.mobileanjian.ipc.ClientService;
import com.zalrezo.mobileanjian.ipc.core.common.ScriptRequest;
import com.zalrezo.mobileanjian.ipc.log.NativeLog;
import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.share.proto.IpcPacket;
import com.zalrezo.mqm.MQLanguageStub;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class ScriptRunner {
    private ScriptRequest request = null;
    private boolean running = false;
    private boolean debugMode;
    private boolean looping = true;
    /**
     * Holds at most 4 pending messages; put blocks the caller while the worker is busy and the
     * queue is full.
     */
    private ArrayBlockingQueue<Message> requestQueue = new ArrayBlockingQueue<>(4);
    private Timer timer = new Timer();
    /**
     * False from the moment a StopTimerTask is built until that task runs; stop reads it to decide
     * whether a time limit is armed.
     */
    private Boolean timerIdle = true;
    private StopTimerTask stopTask;
    private MQLanguageStub stub = null;

    public ScriptRunner() {
        new ScriptRunner.WorkerThread().start();
    }

    /**
     * Called on the worker thread for data scripts and on a RunThread for file scripts, so it
     * holds that thread for as long as the stub's Run or Debug call takes. Afterwards it resets
     * event and injector state, sends the result and clears running.
     */
    private void runScript() {
        if (this.request != null) {
            this.running = true;
            ClientService.getInstance().sendMessage(IpcPacket.ofCommand(4));

            // repeatCount wins over runMinutes: repeatCount 3 with runMinutes 10 gives BY_REPEAT
            // and no timer, repeatCount -1 with runMinutes 10 gives BY_TIME, and repeatCount -1
            // with runMinutes 0 gives BY_NONE.
            RunMode mode = RunMode.BY_NONE;
            if (this.request.repeatCount >= 0) {
                mode = RunMode.BY_REPEAT;
            } else if (this.request.runMinutes > 0) {
                mode = RunMode.BY_TIME;
            }

            String scriptPath = this.request.scriptPath;
            String arg = this.request.arg;
            String runningDir = this.request.runningDir;
            // Use the fallback script when the primary file is missing
            if (this.request.scriptData == null && !(new File(scriptPath)).exists() && (new File(this.request.fallbackPath)).exists()) {
                // Path, arg and dir are swapped together, and only for file runs (scriptData null)
                // whose fallback file exists.
                scriptPath = this.request.fallbackPath;
                arg = this.request.fallbackArg;
                runningDir = this.request.fallbackDir;
            }

            int ret;
            // Data runs ignore the mode, the debug flag and the path choice; debug runs pass
            // repeatCount but never arm the timer.
            if (this.request.runFromData) {
                ret = this.getStub().Run(this.request.scriptData.toByteArray(), arg, runningDir);
            } else if (this.debugMode) {
                ret = this.getStub().Debug(scriptPath, arg, runningDir, this.request.repeatCount);
            } else {
                switch(mode) {
                    case BY_REPEAT:
                        ret = this.getStub().Run(scriptPath, arg, runningDir, this.request.runOption, this.request.repeatCount, this.request.runFlag);
                        break;
                    case BY_TIME:
                        // Stop the script once the time limit (in minutes) has passed
                        this.stopTask = new StopTimerTask();
                        // The delay is in milliseconds: runMinutes 5 gives 5 * 60 * 1000 = 300000.
                        this.timer.schedule(this.stopTask, this.request.runMinutes * 60 * 1000);
                        ret = this.getStub().Run(scriptPath, arg, runningDir, this.request.runOption, this.request.repeatCount, this.request.runFlag);
                        // Cancelled after Run returns, so a task that is still pending cannot call
                        // Stop once this run is over.
                        this.stopTask.cancel();
                        break;
                    default:
                        // BY_NONE runs nothing and reports 0.
                        ret = 0;
                        break;
                }
            }

            // Reached after every branch of the mode choice, so the next run starts from reset
            // event, pointer and injector state.
            EventState.reset();
            Injector.releasePointerInfoArray();
            Injector.resetIsAnjianIm();

            // Command 6 carries the run's return value and the native extra log; the log is reset
            // only after it is sent.
            Ipc.IpcMessage msg = Ipc.IpcMessage.newBuilder().setCmd(6).addArg1(ret).addArg2(NativeLog.getExtraLog()).build();
            ClientService.getInstance().sendMessage(msg);
            NativeLog.reset();

            // Cleared last, so setRequest and setPaths stay refused until the result has gone out.
            this.running = false;
        }
    }

    public final void resume() {
        this.getStub().Resume();
    }

    public final void pause() {
        this.getStub().Pause();
    }

    public final void start(boolean debug) {
        this.debugMode = debug;
        // A start during an active run sends command 5 back instead of starting; debugMode is
        // still overwritten.
        if (this.running) {
            ClientService.getInstance().sendMessage(IpcPacket.ofCommand(5));
        } else {
            // Set here, before the run's thread starts, so a start that follows at once is refused.
            this.running = true;
            // Data scripts wait on the worker behind any pending init or request messages, while
            // file scripts start at once on their own thread. The request must already be set, or
            // this access throws NullPointerException.
            if (this.request.runFromData) {
                try {
                    this.requestQueue.put(new Message(Message.WHAT_RUN_SCRIPT, ""));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                (new RunThread()).start();
            }

        }
    }

    /**
     * Forwards param to the stub's Request on the worker thread, in queue order with init and run
     * messages.
     */
    public final void request(String param) {
        try {
            this.requestQueue.put(new Message(Message.WHAT_REQUEST, param));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * An armed time limit is cancelled and its task run directly, which marks the timer idle and
     * calls Stop. Stop is then called again here whether or not a timer was armed.
     */
    public final void stop() {
        if (!this.timerIdle) {
            this.stopTask.cancel();
            this.stopTask.run();
        }
        this.getStub().Stop();
    }

    /**
     * Clearing looping and then queueing WHAT_EXIT wakes the worker from take so it leaves its
     * loop. After timer.cancel, any later schedule call on this Timer throws
     * IllegalStateException.
     */
    public final void exit() {
        this.looping = false;
        this.getStub().Stop();
        this.timer.cancel();

        try {
            this.requestQueue.put(new Message(Message.WHAT_EXIT, ""));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first use by whichever thread calls first; later calls return the same instance,
     * so every thread drives one stub.
     */
    public final MQLanguageStub getStub() {
        if (this.stub == null) {
            this.stub = new MQLanguageStub();
        }
        return this.stub;
    }

    /**
     * Queues the stub's InitRunner call, with null as its first argument and param as its second,
     * so it runs on the worker before any message queued later.
     */
    public final void initRunner(String param) {
        try {
            this.requestQueue.put(new Message(Message.WHAT_INIT_MQRUNNER, param));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the current request, so setRequest must have been called first. The running
     * script's request is left as it is.
     */
    public final void setPaths(String fallbackPath, String fallbackArg, String fallbackDir) {
        if (!this.running) {
            this.request.fallbackPath = fallbackPath;
            this.request.fallbackArg = fallbackArg;
            this.request.fallbackDir = fallbackDir;
        }
    }

    /**
     * A call made during a run is dropped, not deferred, so the next request must be set after
     * running clears.
     */
    public final void setRequest(ScriptRequest aRequest) {
        if (!this.running) {
            this.request = aRequest;
        }
    }

    enum RunMode {
        BY_NONE,
        BY_REPEAT,
        BY_TIME
    }

    /**
     * Arms on construction by clearing timerIdle. When the Timer fires it, or stop calls run
     * directly, it sets timerIdle back and stops the script.
     */
    final class StopTimerTask extends TimerTask {
        public StopTimerTask() {
            ScriptRunner.this.timerIdle = false;
        }

        public final void run() {
            synchronized(ScriptRunner.this.timerIdle) {
                ScriptRunner.this.timerIdle = true;
            }

            ScriptRunner.this.getStub().Stop();
        }
    }

    /**
     * Runs one file script with a Looper prepared on its thread; quitting before loop makes loop
     * return at once, so the thread ends after the script.
     */
    final class RunThread extends Thread {
        public final void run() {
            super.run();
            Looper.prepare();
            ScriptRunner.this.runScript();
            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Keeps taking messages, one at a time, until exit clears looping and a queued message wakes
     * the take.
     */
    final class WorkerThread extends Thread {
        public final void run() {
            Looper.prepare();

            while(ScriptRunner.this.looping) {
                try {
                    Message msg = ScriptRunner.this.requestQueue.take();
                    // WHAT_EXIT matches no case and just lets the while check looping again.
                    switch(msg.what) {
                        case Message.WHAT_RUN_SCRIPT:
                            ScriptRunner.this.runScript();
                            break;
                        case Message.WHAT_INIT_MQRUNNER:
                            ScriptRunner.this.getStub().InitRunner(null, msg.param);
                            break;
                        case Message.WHAT_REQUEST:
                            ScriptRunner.this.getStub().Request(msg.param);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is printed, and the loop goes on to check looping again.
                    e.printStackTrace();
                }
            }

            Looper.myLooper().quit();
            Looper.loop();
        }
    }

    /**
     * Unit of work for the worker queue: what picks the action, and param carries the text for
     * init and request messages (empty for run and exit).
     */
    final class Message {
        public int what;
        public String param;
        private static final int WHAT_RUN_SCRIPT = 0;
        private static final int WHAT_INIT_MQRUNNER = 1;
        private static final int WHAT_REQUEST = 2;
        private static final int WHAT_EXIT = 16;

        public Message(int aWhat, String aParam) {
            this.what = aWhat;
            this.param = aParam;
        }

        private static String whatName(int what) {
            String name = "UNKNOWN";
            switch(what) {
                case WHAT_RUN_SCRIPT:
                    name = "WHAT_RUN_SCRIPT";
                    break;
                case WHAT_INIT_MQRUNNER:
                    name = "WHAT_INIT_MQRUNNER";
                    break;
                case WHAT_REQUEST:
                    name = "WHAT_REQUEST";
            }

            return name;
        }

        public final String toString() {
            // WHAT_EXIT shows as UNKNOWN because whatName has no case for it.
            return String.format("What: %s\nParam: %s", whatName(this.what), this.param);
        }
    }
}
