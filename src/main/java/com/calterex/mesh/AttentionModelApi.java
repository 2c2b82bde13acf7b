package com.calterex.mesh;

/**
 * Attention model request 0x84 0x00 set state, no reply: {@code [9]} 1 to attract attention
 * (the device blinks), 0 to stop; {@code [10..11]} duration little-endian.
 */
public final class AttentionModelApi {
    private AttentionModelApi() {
    }

    public static void setState(int deviceId, boolean attract, int duration) {
        Packet packet = MCP.getInstance().makeMcpPacket(12, (byte) 0x84, MCP.LOCAL_ADDR,
                deviceId);
        packet.putField((byte) 0x00, 8);
        packet.putField((byte) (attract ? 1 : 0), 9);
        packet.putField(duration, 10, 2, true);
        MTL.getInstance().transmitPacket(packet);
    }
}
