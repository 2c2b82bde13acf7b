package com.calterex.mesh;

/**
 * Configuration model requests.
 * <ul>
 * <li>0x0B get info: {@code [8]} info type ({@link DeviceInfo} ordinal). Reply 0x0C:
 * {@code [8]} info type, {@code [9..]} data (see {@link DeviceInfo}).</li>
 * <li>0x04 reset: no parameters, no reply; the device forgets its id and network key.</li>
 * </ul>
 */
public final class ConfigModelApi {
    private static final byte OPCODE_GET_INFO = 0x0B;
    private static final byte OPCODE_RESET = 0x04;

    /**
     * Info types; the ordinal is the wire code. Reply data: MODEL_LOW, 8-byte little-endian
     * bitmap of supported models (bit n = model n); VID_PID_VERSION, VID(2) PID(2) version(4),
     * each little-endian; APPERANCE, 3 bytes little-endian.
     */
    public enum DeviceInfo {
        MODEL_LOW, VID_PID_VERSION, APPERANCE
    }

    private ConfigModelApi() {
    }

    public static void getInfo(int deviceId, DeviceInfo info) {
        Packet packet = MCP.getInstance().makeMcpPacket(9, OPCODE_GET_INFO, MCP.LOCAL_ADDR,
                deviceId);
        packet.putField((byte) info.ordinal(), 8);
        MCP.getInstance().sendPacket(packet, McpStateMachine.STATE_CONFIG_GET_INFO);
    }

    public static void resetDevice(int deviceId) {
        MTL.getInstance().transmitPacket(MCP.getInstance().makeMcpPacket(8, OPCODE_RESET,
                MCP.LOCAL_ADDR, deviceId));
    }
}
