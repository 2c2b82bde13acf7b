package com.calterex.mesh;

/**
 * Light model requests, two-byte opcodes: 0x8A 0x01 set colour, 0x8A 0x02 set colour
 * acknowledged; {@code [9]} level, {@code [10]} red, {@code [11]} green, {@code [12]} blue,
 * {@code [13..14]} duration little-endian. The acknowledged form is answered with 0x8A 0x08
 * (power, level, red, green, blue, colour temperature, supports). Device id 0 addresses every
 * device.
 */
public final class LightModelApi {
    private LightModelApi() {
    }

    public static void setRgb(int deviceId, byte red, byte green, byte blue, byte level,
                              int duration, boolean acknowledged) {
        Packet packet = MCP.getInstance().makeMcpPacket(15, (byte) 0x8A, MCP.LOCAL_ADDR,
                deviceId);
        packet.putField((byte) (acknowledged ? 0x02 : 0x01), 8);
        packet.putField(level, 9);
        packet.putField(red, 10);
        packet.putField(green, 11);
        packet.putField(blue, 12);
        packet.putField(duration, 13, 2, true);
        if (acknowledged) {
            MCP.getInstance().sendPacket(packet, 1, 0x8A08);
        } else {
            MTL.getInstance().transmitPacket(packet);
        }
    }
}
