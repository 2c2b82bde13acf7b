package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

final class MASP extends UpperProtocolLayer {
    private ConcurrentHashMap<Integer, Long> mAuthCodes = new ConcurrentHashMap<>();

    private static MASP mSingleInstance = new MASP();

    /**
     * The algorithms value sent in the Association Request.
     */
    static final byte[] SUPPORTED_ALGORITHMS = new byte[]{0, 0, 0, 0, 0, 0, 0, 1};
    private static final byte[] XOR_KEY = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00};
    /**
     * Empty network IV for all MASP packets.
     */
    static final byte[] networkIv = new byte[8];

    /**
     * Private constructor for singleton pattern.
     */
    private MASP() {
        super(false);
    }

    /**
     * Get the single instance of this class.
     *
     * @return The single instance of this class.
     */
    static MASP getInstance() {
        return mSingleInstance;
    }

    @Override
    StateMachine getStateMachineInstance(int id) {
        return new MaspStateMachine(id, mLocalHandler);
    }

    @Override
    int getUniqueTxId(Packet packet) {
        return getUniqueId(packet);
    }

    @Override
    int getUniqueRxId(Packet packet) {
        return getUniqueId(packet);
    }

    /**
     * Send an Association Request for a device with a specific authorisation code.
     *
     * @param deviceId Unique device ID for the device associating with the mesh node.
     * @param authCode The authorisation code for the device.
     */
    void associateDevice(int deviceId, long authCode) throws AssociationFailedException {
        Packet associationPacket = new Packet(Packet.ProtocolId.MASP,
                ASSOCIATION_REQUEST.LENGTH);
        associationPacket.putField(ASSOCIATION_REQUEST.OPCODE, HEADER.OFFSET_OPCODE);
        associationPacket.putField(deviceId,
                HEADER.OFFSET_UUID_HASH, HEADER.UUID_HASH_LENGTH, true);
        if (authCode != 0) {
            if (mAuthCodes.putIfAbsent(deviceId, authCode) != null) {
                throw new AssociationFailedException("Association already in progress with a " +
                        "device with the same authorisation code");
            }
            associationPacket.putField(ASSOCIATION_REQUEST.AC_KNOWN_VALUE,
                    ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
        } else {
            associationPacket.putField(ASSOCIATION_REQUEST.AC_UNKNOWN_VALUE,
                    ASSOCIATION_REQUEST.OFFSET_AC_KNOWN);
        }
        associationPacket.putField(SUPPORTED_ALGORITHMS, 0,
                ASSOCIATION_REQUEST.OFFSET_ALGORITHMS, ASSOCIATION_REQUEST.ALGORITHMS_LENGTH, true);
        associationPacket.putField(ASSOCIATION_REQUEST.MSN_VALUE,
                ASSOCIATION_REQUEST.OFFSET_MSN);
        sendPacket(associationPacket, MaspStateMachine.STATE_ASSOC_REQUEST_SENT);
    }

    /**
     * Gets the authorisation code for the specified device.
     *
     * @param deviceId Unique device ID for the device associating with the mesh node.
     * @return The authorisation code for the device.
     */
    long getAuthCode(int deviceId) {
        Long authCode = mAuthCodes.get(deviceId);
        if (authCode == null) {
            return 0;
        }
        return authCode;
    }

    /**
     * Removes the specified authorisation code from the list of authorisation codes.
     *
     * @param deviceId Unique device ID for the device associating with the mesh node.
     */
    void removeAuthCode(int deviceId) {
        mAuthCodes.remove(deviceId);
    }

    @Override
    byte[] encryptPacket(byte[] packet) {
        byte[] encryptedPacket = new byte[packet.length];
        System.arraycopy(packet, 0, encryptedPacket, 0, encryptedPacket.length);
        xorBytes(encryptedPacket);
        return encryptedPacket;
    }

    @Override
    void decryptPacket(byte[] packet) {
        xorBytes(packet);
    }

    private int getUniqueId(Packet packet) {
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == DEVICE_INQUIRY.OPCODE) {
            return 0;
        }
        if (packet.getByteField(HEADER.OFFSET_OPCODE) == DEVICE_ID.OPCODE) {
            return MeshSecurity.hashUUID(packet.getArrayField(HEADER.OFFSET_UUID_HASH,
                    DEVICE_ID.UUID_LENGTH, false), true);
        }
        return packet.getIntField(HEADER.OFFSET_UUID_HASH,
                HEADER.UUID_HASH_LENGTH, false);
    }

    /**
     * Xor the bytes of a byte array directly with our chosen arbitrary key.
     *
     * @param input Raw data to be encrypted or decrypted.
     */
    private void xorBytes(byte[] input) {
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) (input[i] ^ XOR_KEY[Math.min(i, XOR_KEY.length - 1)]);
        }
    }

    @Override
    boolean packetShouldBeDropped(Packet packet) {
        return false;
    }

    /**
     * Constants for the ASSOCIATION_REQUEST, used by the Mesh Access Support Protocol (MASP).
     */
    static final class ASSOCIATION_REQUEST {
        static final byte OPCODE = 0x02;
        static final int LENGTH = 15;
        static final int OFFSET_AC_KNOWN = 5;
        static final int AC_KNOWN_LENGTH = 1;
        private static final byte AC_UNKNOWN_VALUE = 0x00;
        private static final byte AC_KNOWN_VALUE = 0x01;
        static final int OFFSET_ALGORITHMS = 6;
        static final int ALGORITHMS_LENGTH = 8;
        static final int MSN_LENGTH = 1;
        static final int OFFSET_MSN = 14;
        private static final byte MSN_VALUE = 0x00;
    }

    /**
     * Constants for the ASSOCIATION_RESPONSE, used by the Mesh Access Support Protocol (MASP).
     */
    static final class ASSOCIATION_RESPONSE {
        static final byte OPCODE = 0x03;
        static final int LENGTH = 7;
        static final int OFFSET_ALGORITHM = 5;
        static final int ALGORITHM_LENGTH = 1;
        static final int OFFSET_MSN = 6;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the PUBLIC_KEY_REQUEST, used by the Mesh Access Support Protocol (MASP).
     */
    static final class PUBLIC_KEY_REQUEST {
        static final byte OPCODE = 0x04;
        static final int LENGTH = 15;
        static final int OFFSET_PARTOF = 5;
        static final int PARTOF_LENGTH = 1;
        static final int OFFSET_PUBLIC_KEY_PART = 6;
        static final int PUBLIC_KEY_PART_LENGTH = 8;
        static final int OFFSET_MSN = 14;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the PUBLIC_KEY_RESPONSE, used by the Mesh Access Support Protocol (MASP).
     */
    static final class PUBLIC_KEY_RESPONSE {
        static final byte OPCODE = 0x05;
        static final int LENGTH = 15;
        static final int OFFSET_PARTOF = 5;
        static final int PARTOF_LENGTH = 1;
        static final int OFFSET_PUBLIC_KEY_PART = 6;
        static final int PUBLIC_KEY_PART_LENGTH = 8;
        static final int OFFSET_MSN = 14;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the CONFIRM_REQUEST, used by the Mesh Access Support Protocol (MASP).
     */
    static final class CONFIRM_REQUEST {
        static final byte OPCODE = 0x06;
        static final int LENGTH = 14;
        static final int OFFSET_CONFIRMATION = 5;
        static final int CONFIRMATION_LENGTH = 8;
        static final int OFFSET_MSN = 13;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the CONFIRM_RESPONSE, used by the Mesh Access Support Protocol (MASP).
     */
    static final class CONFIRM_RESPONSE {
        static final byte OPCODE = 0x07;
        static final int LENGTH = 14;
        static final int OFFSET_CONFIRMATION = 5;
        static final int CONFIRMATION_LENGTH = 8;
        static final int OFFSET_MSN = 13;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the RANDOM_REQUEST, used by the Mesh Access Support Protocol (MASP).
     */
    static final class RANDOM_REQUEST {
        static final byte OPCODE = 0x08;
        static final int LENGTH = 14;
        static final int OFFSET_RESPONSE = 5;
        static final int RESPONSE_LENGTH = 8;
        static final int OFFSET_MSN = 13;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the RANDOM_RESPONSE, used by the Mesh Access Support Protocol (MASP).
     */
    static final class RANDOM_RESPONSE {
        static final byte OPCODE = 0x09;
        static final int LENGTH = 14;
        static final int OFFSET_RESPONSE = 5;
        static final int RESPONSE_LENGTH = 8;
        static final int OFFSET_MSN = 13;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the ID_ACK, used by the Mesh Access Support Protocol (MASP).
     */
    static final class ID_ACK {
        static final byte OPCODE = 0x0b;
        static final int LENGTH = 6;
        static final int OFFSET_MSN = 5;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the KEY_ACK, used by the Mesh Access Support Protocol (MASP).
     */
    static final class KEY_ACK {
        static final byte OPCODE = 0x0d;
        static final int LENGTH = 7;
        static final int OFFSET_PARTOF = 5;
        static final int PARTOF_LENGTH = 1;
        static final int OFFSET_MSN = 6;
    }

    /**
     * Constants for the DEVICE_ID, used by the Mesh Access Support Protocol (MASP).
     */
    static final class DEVICE_ID {
        static final byte OPCODE = 0x01;
        static final int UUID_LENGTH = 16;
        static final int OFFSET_UUID = 1;
        static final int OFFSET_MSN = 17;
    }

    /**
     * Constants for the ID_DISTRIBUTION, used by the Mesh Access Support Protocol (MASP).
     */
    static final class ID_DISTRIBUTION {
        static final byte OPCODE = 0x0a;
        static final int LENGTH = 8;
        static final int OFFSET_ENC_DEVICE_ID = 5;
        static final int ENC_DEVICE_ID_LENGTH = 2;
        static final int OFFSET_MSN = 7;
        static final int MSN_LENGTH = 1;
    }

    /**
     * Constants for the KEY_DISTRIBUTION, used by the Mesh Access Support Protocol (MASP).
     */
    static final class KEY_DISTRIBUTION {
        static final byte OPCODE = 0x0c;
        static final int LENGTH = 15;
        static final int OFFSET_PARTOF = 5;
        static final int OFFSET_KEY = 6;
        static final int KEY_LENGTH = 8;
        static final int OFFSET_MSN = 14;
        static final int PARTOF_LENGTH = 1;
    }

    /**
     * Constants for the DEVICE_INQUIRY, used by the Mesh Access Support Protocol (MASP).
     */
    static final class DEVICE_INQUIRY {
        static final byte OPCODE = 0x00;
        static final int OFFSET_MSN = 1;
    }

    /**
     * Constants for the Mesh Access Support Protocol (MASP).
     */
    static final class HEADER {
        static final int OFFSET_OPCODE = 0;
        static final int OFFSET_UUID_HASH = 1;
        static final int UUID_HASH_LENGTH = 4;
        static final int OFFSET_PARAMS = 5;
    }

    static final class HEADER_SPECIAL {
        static final int OFFSET_OPCODE = 0;
        static final int OFFSET_PARAMS  = 1;
    }
}
