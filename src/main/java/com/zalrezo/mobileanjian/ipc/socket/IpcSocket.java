/*
 * Frames protobuf IpcMessage values over a BaseSocket as a 4-byte big-endian length followed by
 * the serialized bytes. receiveLoop reads frames and passes each result to a MessageHandler until
 * running is cleared, then tells the handler the link is down. sendMessage is synchronized, so
 * frames sent from different threads are written whole, one after another. close, which the read
 * path also calls on a failed read, closes the socket and clears running.
 */
package com.zalrezo.mobileanjian.ipc.socket;

import android.net.LocalSocket;

import com.zalrezo.mobileanjian.ipc.core.common.ClientLog;
import com.zalrezo.mobileanjian.ipc.script.MessageHandler;
import com.zalrezo.mobileanjian.ipc.share.proto.Ipc;
import com.zalrezo.mobileanjian.ipc.share.proto.IpcPacket;
import com.zalrezo.mobileanjian.ipc.share.proto.Packet;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IpcSocket extends BaseSocket {
    private static final int CHUNK_SIZE = 4096;
    private boolean running = true;

    public IpcSocket(Socket socket) {
        super(socket);
    }

    public IpcSocket(LocalSocket socket) {
        super(socket);
    }

    /**
     * ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give 256; a failed read gives
     * -1.
     */
    private int readLength() {
        byte[] len = new byte[4];
        return this.readFully(len) < 0?-1:ByteBuffer.wrap(len).getInt();
    }

    // Reads len bytes in chunks so memory grows only with the data actually received
    private byte[] readPayload(int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, CHUNK_SIZE));
        int remaining = len;
        // len 10000 reads chunks of 4096, 4096 and 1808, while len 0 skips the loop and returns an
        // empty array.
        while(remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, CHUNK_SIZE)];
            if(this.readFully(chunk) < 0) {
                return null;
            }
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * A negative length, from a failed read or from a header with the high bit set, is treated as
     * the peer going away: the socket closes and running drops, which ends receiveLoop. A frame
     * that fails to parse returns null but leaves the connection open.
     */
    private Ipc.IpcMessage readMessage() {
        int len = this.readLength();
        if(len < 0) {
            ClientLog.log("应用意外停止");
            this.close();
            return null;
        } else {
            byte[] buffer = this.readPayload(len);
            if(buffer == null) {
                ClientLog.log("应用意外停止");
                this.close();
                return null;
            } else {
                try {
                    return Ipc.IpcMessage.parseFrom(buffer);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    /**
     * IpcPacket serializes the message, so a 10-byte payload becomes the 14-byte frame 00 00 00 0A
     * followed by the payload.
     */
    public final synchronized void sendMessage(Ipc.IpcMessage msg) {

        Packet content = new IpcPacket(msg);

        int length = content.toBytes().length;

        // Length-prefixed frame: 4-byte size followed by the payload
        ByteBuffer frame = ByteBuffer.wrap(new byte[length + 4]);
        frame.putInt(length);
        frame.put(content.toBytes());
        ((Buffer) frame).flip();

        // flip has set the limit to length + 4 and the position to 0, so writeBuffer sends the
        // whole frame.
        writeBuffer(frame);
    }

    public final void receiveLoop() {

        MessageHandler handler = new MessageHandler(this);

        Ipc.IpcMessage msg;

        // handle also receives the null from a failed read; running is false by then, so the loop
        // ends after that call and onDisconnected follows.
        while(this.running) {
            msg = readMessage();

            handler.handle(msg);
        }

        handler.onDisconnected();
    }

    /**
     * Public override of the protected close, so other code can end the connection; clearing
     * running stops receiveLoop once its current read returns.
     */
    public final void close() {
        super.close();
        this.running = false;
    }

    public final boolean isRunning() {
        return this.running;
    }
}
