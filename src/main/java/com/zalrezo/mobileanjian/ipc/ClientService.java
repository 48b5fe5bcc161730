package com.zalrezo.mobileanjian.ipc;

import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.socket.IpcSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * The process's start: connects to the app at the host and port given and serves its frames
 * until the connection closes.
 */
public class ClientService {
    /**
     * One instance per process; main sets its socket, and sendMessage uses it.
     */
    private static final ClientService instance = new ClientService();
    private IpcSocket socket = null;

    public static ClientService getInstance() {
        return instance;
    }

    /**
     * Valid only after main has set the socket. Before that, this.socket is null.
     */
    public final void sendMessage(Ipc.IpcMessage msg) {
        this.socket.sendMessage(msg);
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the host and args[1] the port in decimal. A non-numeric port throws
        // NumberFormatException before any connection is made.
        instance.socket = new IpcSocket(new Socket(args[0], Integer.parseInt(args[1])));
        // Blocks this thread until the connection closes, so main returns only then.
        instance.socket.receiveLoop();
    }
}
