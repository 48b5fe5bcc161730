/*
 * Runs ClientService.main on a thread in the same JVM and plays the app over a loopback socket.
 * Each test sends length-prefixed IpcMessage frames and reads the replies: command 4 when a run
 * starts, 5 when a second run is refused, and 6 when a run ends, with the exit code in arg1[0] and
 * the engine log in arg2[0]. setUp connects a fresh process before each test, and tearDown closes
 * the app's socket and waits for that process to end. Since both sides share one JVM, a test can
 * read NativeLog's static state directly.
 */
package com.zalrezo.mobileanjian.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.zalrezo.mobileanjian.ipc.log.NativeLog;
import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app's side on a loopback socket against the process started by ClientService.main.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {
    /**
     * One pass over the script written in setUp gives this log: the engine skips the blank line
     * and ends each kept line with a newline.
     */
    private static final String SCRIPT_LOG = "one\ntwo\nthree\n";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket server;
    private Socket app;
    private Thread process;
    private String script;
    private String missing;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and a backlog of 1 suffices for the single process that
        // connects.
        this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        this.script = this.write("one\n\ntwo\nthree\n");
        // The file is never created, so reading this path fails.
        this.missing = new File(this.folder.getRoot(), "missing").getPath();
        this.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the app's side ends the process's receive loop, and join then waits up to 5 s
        // for its thread.
        this.app.close();
        this.process.join(5000);
        this.server.close();
    }

    private void connect() throws IOException {
        String[] args = {this.server.getInetAddress().getHostAddress(), String.valueOf(this.server.getLocalPort())};
        // main blocks in receiveLoop, so it runs on its own thread while accept waits for it to
        // connect.
        this.process = new Thread(() -> {
            try {
                ClientService.main(args);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        this.process.start();
        this.app = this.server.accept();
        // With a 5 s read timeout, a reply that never comes fails the test instead of hanging it.
        this.app.setSoTimeout(5000);
    }

    private String write(String text) throws IOException {
        File file = this.folder.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    private void sendFrame(byte[] frame) throws IOException {
        DataOutputStream out = new DataOutputStream(this.app.getOutputStream());
        // writeInt sends the length as four big-endian bytes ahead of the body.
        out.writeInt(frame.length);
        out.write(frame);
    }

    private void send(int cmd, String... arg2) throws IOException {
        this.sendFrame(Ipc.IpcMessage.newBuilder().setCmd(cmd).addAllArg2(List.of(arg2)).build().toByteArray());
    }

    /**
     * arg1 is repeatCount, runMinutes, runOption 0, runFlag 0, debug. An empty data string gives
     * an empty ByteString, so the run reads path instead.
     */
    private void run(int repeatCount, int runMinutes, int debug, String path, String fallback, String data) throws IOException {
        this.sendFrame(Ipc.IpcMessage.newBuilder().setCmd(3)
                .addAllArg1(List.of(repeatCount, runMinutes, 0, 0, debug))
                .addAllArg2(List.of(path, "", "", fallback, "", ""))
                .setData(ByteString.copyFromUtf8(data)).build().toByteArray());
    }

    private Ipc.IpcMessage receive() throws IOException {
        DataInputStream in = new DataInputStream(this.app.getInputStream());
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return Ipc.IpcMessage.parseFrom(frame);
    }

    // Waits for command 4, then one engine step, so that the run has begun.
    private void started() throws Exception {
        assertEquals(4, this.receive().getCmd());
        Thread.sleep(100);
    }

    private void assertEnded(int code, String log) throws IOException {
        Ipc.IpcMessage msg = this.receive();
        assertEquals(6, msg.getCmd());
        assertEquals(code, msg.getArg1(0));
        assertEquals(log, msg.getArg2(0));
    }

    private void assertStops() throws IOException {
        this.send(7);
        assertEquals(1, this.receive().getArg1(0));
    }

    private void assertRun(int code, String log) throws Exception {
        this.started();
        this.assertEnded(code, log);
    }

    @Test
    public void runsAScriptFileTheGivenNumberOfTimes() throws Exception {
        // A repeat count of 2 gives two passes, so the log holds SCRIPT_LOG twice.
        this.run(2, 0, 0, this.script, "", "");
        this.assertRun(0, SCRIPT_LOG + SCRIPT_LOG);
    }

    @Test
    public void stopsARunWhenTheTimeLimitPasses() throws Exception {
        // The limit is one minute, so the read timeout must outlast it.
        this.app.setSoTimeout(90000);
        long start = System.nanoTime();
        // With repeatCount -1 the engine would loop until stopped. It ends with code 1 only once
        // the limit passes, which the elapsed-time check confirms.
        this.run(-1, 1, 0, this.script, "", "");
        this.started();
        assertEquals(1, this.receive().getArg1(0));
        assertTrue(System.nanoTime() - start >= 60_000_000_000L);
    }

    @Test
    public void repeatCountWinsOverATimeLimitAndNeitherRunsNothing() throws Exception {
        this.run(1, 1, 0, this.script, "", "");
        this.assertRun(0, SCRIPT_LOG);
        // With no repeat count and no time limit the run ends at once with 0. Its empty log shows
        // that the previous run's lines are not carried over.
        this.run(-1, 0, 0, this.script, "", "");
        this.assertRun(0, "");
    }

    @Test
    public void runsAScriptSentAsData() throws Exception {
        // The path is missing, yet the non-empty data still runs, once.
        this.run(0, 0, 0, this.missing, "", "a\nb");
        this.assertRun(0, "a\nb\n");
    }

    @Test
    public void debugRunsAScriptFileWhateverTheRunMode() throws Exception {
        // Without debug, neither a repeat count nor a time limit ends at once with 0.
        this.run(-1, 0, 1, this.script, "", "");
        this.started();
        // Debug with repeatCount -1 loops until stopped rather than ending at once.
        this.assertStops();
    }

    @Test
    public void takesTheFallbackOnlyWhenTheFileIsMissingAndTheFallbackExists() throws Exception {
        String fallback = this.write("fallback");
        this.run(1, 0, 0, this.missing, fallback, "");
        this.assertRun(0, "fallback\n");
        this.run(1, 0, 0, this.script, fallback, "");
        this.assertRun(0, SCRIPT_LOG);
        this.run(1, 0, 0, this.missing, this.missing, "");
        // With both the file and the fallback missing, the run ends with -1 and an empty log.
        this.assertRun(-1, "");
    }

    @Test
    public void pausesResumesAndStopsARunningScript() throws Exception {
        this.run(1, 0, 0, this.script, "", "");
        this.started();
        this.send(8);
        // While paused, no frame may arrive within 500 ms, so a SocketTimeoutException is the
        // passing case.
        this.app.setSoTimeout(500);
        try {
            this.receive();
            fail("a paused script ended");
        } catch (SocketTimeoutException expected) {
        }
        this.app.setSoTimeout(5000);
        this.send(9);
        this.assertEnded(0, SCRIPT_LOG);

        // A stop also ends a pending time limit.
        this.run(-1, 1, 0, this.script, "", "");
        this.started();
        this.assertStops();
    }

    @Test
    public void refusesASecondRunWhileOneRuns() throws Exception {
        this.run(0, 0, 0, this.script, "", "");
        this.started();
        this.run(1, 0, 0, this.script, "", "");
        // Command 5 answers the second run while the first, with no repeat count, keeps going.
        assertEquals(5, this.receive().getCmd());
        this.assertStops();

        // Sent together, the first run keeps its own request (4 and 5 come back first).
        this.run(0, 0, 0, this.script, "", "");
        this.run(1, 0, 0, this.missing, "", "");
        this.receive();
        this.receive();
        this.assertStops();
    }

    @Test
    public void initAndRequestGoThroughTheWorkerQueueBeforeADataRun() throws Exception {
        this.send(1, "init");
        this.send(2, "request");
        this.run(1, 0, 0, "", "", "a");
        // Commands 1 and 2 each add their string to the log before the data run's own line.
        this.assertRun(0, "init\nrequest\na\n");
    }

    @Test
    public void exitAndDisconnectEndTheLoopAndStopTheRunner() throws Exception {
        // The first round ends the process with command 16, which closes the socket from the
        // process side so read returns -1. The second round ends it by closing the app's side.
        for (boolean exit : new boolean[]{true, false}) {
            if (!exit) {
                // The first round ended the process, so the second needs a new one.
                this.connect();
            }
            this.run(0, 0, 0, this.script, "", "");
            this.started();
            if (exit) {
                this.send(16);
                assertEquals(-1, this.app.getInputStream().read());
            } else {
                this.app.close();
            }
            this.process.join(5000);
            assertFalse(this.process.isAlive());
            // The pause gives the runner time to exit before the shared log is checked.
            Thread.sleep(200);
            assertEquals("", NativeLog.getExtraLog());
        }
    }

    @Test
    public void passesFramesOfAnySizeAndPassesOverOneThatDoesNotParse() throws Exception {
        // Three 0xff bytes do not parse as an IpcMessage, so the frame is passed over and the next
        // one is still served.
        this.sendFrame(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff});
        String big = "x".repeat(5000) + "\n" + "y".repeat(5000);
        this.run(1, 0, 0, "", "", big);
        // The 10001-character data splits into two lines, and each gets a newline, giving big plus
        // "\n".
        this.assertRun(0, big + "\n");
    }
}
