package com.calterex.mesh;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final class MCP extends UpperProtocolLayer {
    static final byte[] networkIv = new byte[8];

    private static MCP mSingleInstance = new MCP();

    private AtomicInteger mLastAddress = new AtomicInteger(LOCAL_ADDR);
    private AtomicInteger mNextSequence = new AtomicInteger(0);
    private AtomicInteger mNextTid = new AtomicInteger(0);

    /**
     * Bit mask for the opcode byte of a packet showing the opcode's type.
     */
    static final byte OPCODE_TYPE_MASK = (byte) 0x80;

    static final int MAX_SQN_INCREMENT = 512;
    static final long MAX_SQN = 0xffffff;
    static final long SQN_OVERFLOW_MASK = 0xff000000L;
    static final int MAX_TTL = 0xff;
    static final int LOCAL_ADDR = 0x8000;
    static final int GROUP_ADDR_BASE = 0x0000;
    static final int DEVICE_ADDR_BASE = 0x8000;
    static final int BROADCAST_ADDR = 0x0000;
    /**
     * The minimum packet size with header overhead for the Mesh Control Protocol (MCP).
     */
    static final int MIN_PACKET_SIZE = 8;
    static final int MAX_PACKET_SIZE = 40;

    private SparseArray<Long> mReceivedSqns = new SparseArray<Long>();

    static {
        McpMessageProcessor.newProcessor((byte) 0x0A, 202)
                .addField(McpMessageProcessor.FieldType.LONG, 8, 8, "UUIDHASH64");

        McpMessageProcessor.newProcessor((byte) 0x0E, 204)
                .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "NUMGROUPIDS");
        McpMessageProcessor.newProcessor((byte) 0x11, 205)
                .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "GROUPINDEX")
                .addField(McpMessageProcessor.FieldType.INT, 11, 2, "GROUPID");
        McpMessageProcessor.newProcessor((byte) 0x79, 207)
                .addField(McpMessageProcessor.FieldType.INT, 8, 2, "FWVERMAJ")
                .addField(McpMessageProcessor.FieldType.INT, 10, 2, "FWVERMIN");
        McpMessageProcessor.newProcessor((byte) 0x89,(byte) 0x05, 209)
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE");
        McpMessageProcessor.newProcessor((byte) 0x8A, (byte) 0x08, 208)
                .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE")
                .addField(McpMessageProcessor.FieldType.BYTE, 10, 1, "LEVEL")
                .addField(McpMessageProcessor.FieldType.BYTE, 11, 1, "RED")
                .addField(McpMessageProcessor.FieldType.BYTE, 12, 1, "GREEN")
                .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "BLUE")
                .addField(McpMessageProcessor.FieldType.INT, 14, 2, "COLORTEMP")
                .addField(McpMessageProcessor.FieldType.BYTE, 16, 1, "SUPPORTS");
        McpMessageProcessor.newProcessor((byte) 0x82, (byte) 0x01, 211)
                .addField(McpMessageProcessor.FieldType.INT, 9, 4, "PINGAB")
                .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "PINGTTL")
                .addField(McpMessageProcessor.FieldType.BYTE, 14, 1, "PINGRSSI");
        McpMessageProcessor.newProcessor((byte) 0x84, (byte) 0x01, 212)
                .addField(McpMessageProcessor.FieldType.BOOLEAN, 9, 1, "ATTRACTATT");
        McpMessageProcessor.newProcessor((byte) 0x81, (byte) 0x02, 206)
                .addField(McpMessageProcessor.FieldType.INT, 9, 2, "RELAYENABLED")
                .addField(McpMessageProcessor.FieldType.INT, 11, 2, "BEARERENABLED")
                .addField(McpMessageProcessor.FieldType.BOOLEAN, 13, 1, "PROMISCUOUS");
    }

    /**
     * Private constructor for singleton pattern. Starts the sequence number at a random value.
     */
    private MCP() {
        super(true);
        mNextSequence.set(new SecureRandom().nextInt() & 0xffffff);
    }

    /**
     * Get the single instance of this class.
     *
     * @return The single instance of this class.
     */
    static MCP getInstance() {
        return mSingleInstance;
    }

    @Override
    StateMachine getStateMachineInstance(int address) {
        return new McpStateMachine(address, mLocalHandler);
    }

    @Override
    int getUniqueTxId(Packet packet) {
        int specialId = getSpecialId(packet);
        return specialId != 0 ? specialId : packet.getIntField
                (HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
    }

    @Override
    int getUniqueRxId(Packet packet) {
        int specialId = getSpecialId(packet);
        return specialId != 0 ? specialId : packet.getIntField
                (HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
    }

    /**
     * Increments the last address allocated and returns it for use by the stack.
     */
    int getNextDeviceId() {
        return mLastAddress.incrementAndGet();
    }

    /**
     * Sets the next device ID for the next allocation.
     */
    void setNextDeviceId(int deviceId) {
        mLastAddress.set(deviceId - 1);
    }

    /**
     * Gets the next sequence number for a packet being sent from this device and returns it.
     */
    long getNextSequenceNo() {
        return mNextSequence.incrementAndGet() & 0x00ffffff;
    }

    /**
     * Increments the TID and returns the next TID for use by the stack.
     */
    byte getNextTid() {
        return (byte) (mNextTid.incrementAndGet() & 0xff);
    }

    /**
     * Create an MCP packet with the next SQN and the given header fields.
     *
     * @return The new packet with its header filled in.
     */
    Packet makeMcpPacket(int length, byte opcode, int srcAddr, int destAddr) {
        Packet mcpPacket = new Packet(Packet.ProtocolId.MCP, length);
        mcpPacket.putField(getNextSequenceNo(), HEADER.OFFSET_SQN, HEADER.SQN_LENGTH, true);
        mcpPacket.putField(srcAddr, HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        mcpPacket.putField(destAddr, HEADER.OFFSET_DST_ADDR, HEADER.DST_ADDR_LENGTH, true);
        mcpPacket.putField(opcode, HEADER.OFFSET_OPCODE);
        return mcpPacket;
    }

    /**
     * Opcodes 0x0A and 0x05 are identified by a 4 byte value in their parameters.
     */
    private int getSpecialId(Packet packet) {
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == (byte) 0x0A) {
            return packet.getIntField(HEADER.OFFSET_PARAMS+4, 4, false);
        }
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == (byte) 0x05) {
            return packet.getIntField(HEADER.OFFSET_PARAMS+4, 4, false);
        }
        return 0;
    }

    @Override
    protected byte[] encryptPacket(byte[] packet) throws CryptoFailedException {
        return AesCtrMcp.encryptMCP(packet, MeshSecurity.getHmacKey("NETKEY"));
    }

    @Override
    protected void decryptPacket(byte[] packet) throws CryptoFailedException {
        byte[] swap = AesCtrMcp.decryptMCP(packet, MeshSecurity.getHmacKey("NETKEY"));
        System.arraycopy(swap, 0, packet, 0, packet.length);
    }

    boolean isSqnValid(byte[] packet) {
        long packetSqn = Utils.extractLongField(packet,
                HEADER.OFFSET_SQN, HEADER.SQN_LENGTH, true);
        int sourceAddr = Utils.extractIntField(packet,
                HEADER.OFFSET_SRC_ADDR, HEADER.SRC_ADDR_LENGTH, true);
        if (sourceAddr == 0) {
            /**No source address, SQN is uncheckable*/
            return true;
        }
        Long storedSqn = mReceivedSqns.get(sourceAddr);
        if (storedSqn != null) {
            long sqnDifference = packetSqn - storedSqn;
            if (sqnDifference < 0) {
                sqnDifference = MCP.MAX_SQN - storedSqn + packetSqn + 1;
            }
            if ((sqnDifference > MAX_SQN_INCREMENT) || (sqnDifference < 1)) {
                return false;
            }

        }

        /**Remember the latest SQN seen from this source*/
        mReceivedSqns.put(sourceAddr, packetSqn);
        return true;
    }

    /**
     * Filter out all packets not addressed to this device.
     * @param packet The packet to be checked.
     * @return True if the packet should be dropped
     */
    @Override
    boolean packetShouldBeDropped(Packet packet) {
        return packet.getIntField(MCP.HEADER.OFFSET_DST_ADDR,
                MCP.HEADER.DST_ADDR_LENGTH, true) != LOCAL_ADDR;
    }

    /**
     * Constants for the Mesh Control Protocol (MCP).
     */
    static final class HEADER {
        static final int OFFSET_SQN = 0;
        static final int SQN_LENGTH = 3;
        static final int OFFSET_DST_ADDR = 5;
        static final int DST_ADDR_LENGTH = 2;
        static final int OFFSET_OPCODE = 7;
        static final int OPCODE_LENGTH = 1;
        static final int OFFSET_SRC_ADDR = 3;
        static final int SRC_ADDR_LENGTH = 2;
        static final int OFFSET_PARAMS = 8;
        static final int LENGTH = 8;
    }
}
