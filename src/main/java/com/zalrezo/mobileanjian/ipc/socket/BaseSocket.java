/*
 * Wraps either a TCP Socket or an Android LocalSocket behind one input and output stream pair, and
 * gives subclasses blocking exact-length reads, chunked writes and close. Each socket constructor
 * takes both streams from its socket; if that fails, the error is printed and the streams stay
 * null. The no-argument constructor sets no socket or streams. Private helpers append timestamped
 * text to a file and format the current time.
 */
package com.zalrezo.mobileanjian.ipc.socket;

import android.net.LocalSocket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseSocket {
    private Socket socket = null;
    private LocalSocket localSocket = null;
    private InputStream input = null;
    private OutputStream output = null;
    private static final int BUFFER_SIZE = 4096;

    public BaseSocket() {

    }

    public BaseSocket(Socket socket) {
        this.socket = socket;

        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public BaseSocket(LocalSocket localSocket) {
        this.localSocket = localSocket;

        try {
            this.input = this.localSocket.getInputStream();
            this.output = this.localSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates filename if it is absent, then appends a timestamp line ending in CRLF followed by
     * log, which is written as given with no line end added. Errors are printed, and the writer is
     * closed in finally.
     */
    private static void writeLog(String log, String filename) {

        BufferedWriter writer = null;

        try {
            File file = new File(filename);
            if (!file.exists()) {
                file.createNewFile();
            }

            writer = new BufferedWriter(new FileWriter(file, true));

            SimpleDateFormat sdf = new SimpleDateFormat("y-MM-dd HH:mm:ss");
            String date = sdf.format(new Date());

            writer.write(date+"\r\n");
            writer.write(log);

            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("y-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    private void writeBytes(byte[] bytes) {
        this.writeBuffer(ByteBuffer.wrap(bytes));
    }

    // Returns -1 on failure, otherwise the size of the last read
    protected final int readFully(byte[] buffer) {
        int count = 0;
        int offset = 0;
        int length = buffer.length;

        while(offset < length) {
            try {
                count = this.input.read(buffer, offset, length - offset);
                if(count < 0) {
                    return -1;
                }

                offset += count;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        return count;
    }

    /**
     * Sends the bytes from the buffer's position to its limit in pieces of at most BUFFER_SIZE and
     * flushes once at the end: 10000 remaining bytes go out as 4096, 4096 and a new 1808-byte
     * chunk. An IOException is printed, not thrown, so the caller gets no signal of a failed
     * write.
     */
    protected final void writeBuffer(ByteBuffer buffer) {
        try {
            byte[] chunk = new byte[BUFFER_SIZE];

            while(buffer.hasRemaining()) {
                if(buffer.remaining() >= BUFFER_SIZE) {
                    buffer.get(chunk);
                } else {
                    chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                }

                this.output.write(chunk);
            }

            this.output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes whichever socket was given and then its streams; an IOException is printed, not
     * thrown.
     */
    protected void close() {
        try {
            if(this.socket != null) {
                this.socket.close();
            }

            if(this.localSocket != null) {
                this.localSocket.close();
            }

            if(this.input != null) {
                this.input.close();
            }

            if(this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
