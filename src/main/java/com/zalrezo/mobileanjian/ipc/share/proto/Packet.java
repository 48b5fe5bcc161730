package com.zalrezo.mobileanjian.ipc.share.proto;

/**
 * What goes out in one frame.
 */
public abstract class Packet {
    /**
     * The body of one frame, without its four-byte length prefix.
     */
    public abstract byte[] toBytes();
}
