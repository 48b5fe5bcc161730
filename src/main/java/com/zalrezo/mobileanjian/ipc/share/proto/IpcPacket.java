/*
 * Wraps one IpcMessage as a Packet whose frame body is its protobuf encoding. ofCommand builds a
 * message that carries only cmd.
 */
package com.zalrezo.mobileanjian.ipc.share.proto;

public class IpcPacket extends Packet {
    private final Ipc.IpcMessage message;

    public IpcPacket(Ipc.IpcMessage message) {
        this.message = message;
    }

    public static Ipc.IpcMessage ofCommand(int cmd) {
        return Ipc.IpcMessage.newBuilder().setCmd(cmd).build();
    }

    public final byte[] toBytes() {
        return this.message.toByteArray();
    }
}
