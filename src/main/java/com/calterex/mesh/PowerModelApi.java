package com.calterex.mesh;

/**
 * Power model requests, two-byte opcodes: 0x89 0x01 set state, 0x89 0x02 set state
 * acknowledged; {@code [9]} state ({@link PowerState} ordinal: 0 off, 1 on). The acknowledged
 * form is answered with 0x89 0x05, {@code [9]} the state now held.
 */
public final class PowerModelApi {
    public enum PowerState {
        OFF, ON
    }

    private PowerModelApi() {
    }

    public static void setState(int deviceId, PowerState state, boolean acknowledged) {
        Packet packet = MCP.getInstance().makeMcpPacket(10, (byte) 0x89, MCP.LOCAL_ADDR,
                deviceId);
        packet.putField((byte) (acknowledged ? 0x02 : 0x01), 8);
        packet.putField((byte) state.ordinal(), 9);
        if (acknowledged) {
            MCP.getInstance().sendPacket(packet, 1, 0x8905);
        } else {
            MTL.getInstance().transmitPacket(packet);
        }
    }
}
