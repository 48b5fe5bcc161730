package com.zalrezo.mobileanjian.app;

import com.google.protobuf.TextFormat;
import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the controlling app: a console program. It listens on the loopback address at the
 * port given, accepts the process's connection, sends each line typed on standard input as one
 * framed IpcMessage in protobuf text format (e.g. "cmd: 7"), prints each frame it receives the
 * same way, and closes the connection at the end of input.
 */
public class AppConsole {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
             Socket socket = server.accept()) {
            System.out.println("connected");
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        System.out.println("< " + TextFormat.printer().shortDebugString(Ipc.IpcMessage.parseFrom(frame)));
                    }
                } catch (IOException e) {
                    System.out.println("connection closed");
                }
            });
            reader.start();
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = stdin.readLine()) != null; ) {
                try {
                    byte[] frame = TextFormat.parse(line, Ipc.IpcMessage.class).toByteArray();
                    out.writeInt(frame.length);
                    out.write(frame);
                    out.flush();
                } catch (TextFormat.ParseException e) {
                    System.out.println("not sent: " + e.getMessage());
                }
            }
        }
    }
}
