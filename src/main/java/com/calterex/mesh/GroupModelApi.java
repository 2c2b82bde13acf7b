package com.calterex.mesh;

/**
 * Group model requests (group id 0 empties a slot).
 * <ul>
 * <li>0x0D get number of group ids: {@code [8]} model. Reply 0x0E: {@code [8]} model,
 * {@code [9]} number of slots.</li>
 * <li>0x10 set model group id: {@code [8]} model, {@code [9]} slot index, {@code [10]} instance,
 * {@code [11..12]} group id little-endian. Reply 0x11 with the same layout, holding the group id
 * the slot now has.</li>
 * </ul>
 */
public final class GroupModelApi {
    private static final byte OPCODE_GET_NUM_GROUP_IDS = 0x0D;
    private static final byte OPCODE_SET_MODEL_GROUP_ID = 0x10;

    private GroupModelApi() {
    }

    public static void getNumModelGroupIds(int deviceId, int model) {
        Packet packet = MCP.getInstance().makeMcpPacket(9, OPCODE_GET_NUM_GROUP_IDS,
                MCP.LOCAL_ADDR, deviceId);
        packet.putField((byte) model, 8);
        MCP.getInstance().sendPacket(packet, 1, 0x0E);
    }

    public static void setModelGroupId(int deviceId, int model, int index, int instance,
                                       int groupId) {
        Packet packet = MCP.getInstance().makeMcpPacket(13, OPCODE_SET_MODEL_GROUP_ID,
                MCP.LOCAL_ADDR, deviceId);
        packet.putField((byte) model, 8);
        packet.putField((byte) index, 9);
        packet.putField((byte) instance, 10);
        packet.putField(groupId, 11, 2, true);
        MCP.getInstance().sendPacket(packet, 1, 0x11);
    }
}
