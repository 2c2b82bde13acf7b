package com.calterex.mesh;

/**
 * Firmware model request 0x78 get version: no parameters. Reply 0x79: {@code [8..9]} major,
 * {@code [10..11]} minor, little-endian.
 */
public final class FirmwareModelApi {
    private static final byte OPCODE_GET_VERSION = 0x78;

    private FirmwareModelApi() {
    }

    public static void getVersionInfo(int deviceId) {
        MCP.getInstance().sendPacket(MCP.getInstance().makeMcpPacket(8, OPCODE_GET_VERSION,
                MCP.LOCAL_ADDR, deviceId), 1, 0x79);
    }
}
