package com.calterex.mesh;

/**
 * A mesh packet: its bytes, the protocol it belongs to and the RSSI it was received with. New
 * packets are zero-filled. Field byte order as in {@link Utils}.
 */
final class Packet {
    enum ProtocolId { MASP, MCP }

    private final ProtocolId mProtocolId;
    private final byte[] mData;
    private final int mRssi;

    Packet(ProtocolId protocolId, int length) {
        this(protocolId, new byte[length], 0);
    }

    Packet(ProtocolId protocolId, byte[] data, int rssi) {
        mProtocolId = protocolId;
        mData = data;
        mRssi = rssi;
    }

    ProtocolId getProtocolId() {
        return mProtocolId;
    }

    /**
     * A copy: a resend may modify this packet while MTL still holds it.
     */
    byte[] getRawData() {
        return mData.clone();
    }

    int getDataLength() {
        return mData.length;
    }

    int getRssi() {
        return mRssi;
    }

    byte getByteField(int offset) {
        return mData[offset];
    }

    int getIntField(int offset, int length, boolean reverse) {
        return Utils.extractIntField(mData, offset, length, reverse);
    }

    long getLongField(int offset, int length, boolean reverse) {
        return Utils.extractLongField(mData, offset, length, reverse);
    }

    byte[] getArrayField(int offset, int length, boolean reverse) {
        byte[] field = new byte[length];
        Utils.putArrayField(mData, offset, field, 0, length, reverse);
        return field;
    }

    void putField(byte value, int offset) {
        mData[offset] = value;
    }

    void putField(long value, int offset, int length, boolean reverse) {
        Utils.putField(value, mData, offset, length, reverse);
    }

    void putField(byte[] src, int srcOffset, int offset, int length, boolean reverse) {
        Utils.putArrayField(src, srcOffset, mData, offset, length, reverse);
    }

    void setRawData(byte[] src, int srcOffset, int offset, int length) {
        System.arraycopy(src, srcOffset, mData, offset, length);
    }

    void copyRawData(int offset, byte[] dest, int destOffset, int length) {
        System.arraycopy(mData, offset, dest, destOffset, length);
    }
}
