package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

/**
 * Base of the protocol layers: one StateMachine per unique id, made on first use. Every message
 * the machines post to {@link #mLocalHandler} (main looper) is relayed to the app's handler
 * ({@link #setClientHandler}): 100 (device discovered) only while the discovery filter is enabled,
 * and 102 (association failed) as 201 with EXPECTEDMESSAGE 101, the app's failed association.
 */
abstract class UpperProtocolLayer {
    private static final String TAG = "Mesh:UpperProtocolLayer";
    private static volatile Handler mClientHandler;
    private static volatile boolean mDiscoveryFilterEnabled;

    final Handler mLocalHandler = new Handler(Looper.getMainLooper(), UpperProtocolLayer::relay);
    private final HashMap<Integer, StateMachine> mMachines = new HashMap<>();
    private final boolean mUseMessageProcessors;

    /**
     * @param useMessageProcessors True (MCP) if a reply awaited in state 1 is decoded by
     *                             McpMessageProcessor; MASP's event bytes overlap those opcodes.
     */
    UpperProtocolLayer(boolean useMessageProcessors) {
        mUseMessageProcessors = useMessageProcessors;
    }

    static void setClientHandler(Handler handler) {
        mClientHandler = handler;
    }

    static void setDiscoveryFilterEnabled(boolean enabled) {
        mDiscoveryFilterEnabled = enabled;
    }

    abstract StateMachine getStateMachineInstance(int id);

    abstract int getUniqueTxId(Packet packet);

    abstract int getUniqueRxId(Packet packet);

    abstract byte[] encryptPacket(byte[] packet) throws CryptoFailedException;

    abstract void decryptPacket(byte[] packet) throws CryptoFailedException;

    abstract boolean packetShouldBeDropped(Packet packet);

    /**
     * Starts a transaction in {@code state} for the packet's id and sends the packet.
     */
    void sendPacket(Packet packet, int state) {
        sendPacket(packet, state, 0);
    }

    /**
     * For state 1: {@code expectedOpcode} is the reply's opcode, one-byte opcodes as 0..0x7F,
     * two-byte ones as (byte 7 << 8) | byte 8.
     */
    void sendPacket(Packet packet, int state, int expectedOpcode) {
        getMachine(getUniqueTxId(packet)).startTransaction(packet, state, expectedOpcode);
    }

    /**
     * Called on the MTL receive thread; a failure drops the packet rather than end that thread.
     */
    void processReceivedPacket(Packet packet) {
        try {
            if (!packetShouldBeDropped(packet)) {
                getMachine(getUniqueRxId(packet)).processPacket(packet, mUseMessageProcessors);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Received packet dropped", e);
        }
    }

    private synchronized StateMachine getMachine(int id) {
        StateMachine machine = mMachines.get(id);
        if (machine == null) {
            machine = getStateMachineInstance(id);
            mMachines.put(id, machine);
        }
        return machine;
    }

    private static boolean relay(Message msg) {
        Handler client = mClientHandler;
        if (client == null || (msg.what == 100 && !mDiscoveryFilterEnabled)) {
            return true;
        }
        Message out = Message.obtain(msg);
        if (msg.what == 102) {
            out.what = 201;
            Bundle data = new Bundle();
            data.putInt("EXPECTEDMESSAGE", 101);
            out.setData(data);
        }
        client.sendMessage(out);
        return true;
    }
}
