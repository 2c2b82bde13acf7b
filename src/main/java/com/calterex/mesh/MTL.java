package com.calterex.mesh;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

final class MTL {
    static final int HMAC_SIZE = 8;
    private static final String NETWORK_KEY_PHRASE = "PLACEHOLDER_PASS";
    private static final MTL mSingleInstance = new MTL();
    private ArrayBlockingQueue<Packet> mTxQueue = new ArrayBlockingQueue<Packet>(QUEUE_SIZE);
    private ArrayBlockingQueue<Packet> mRxQueue = new ArrayBlockingQueue<Packet>(QUEUE_SIZE);
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private LinkedHashSet<Long> mPacketHistory = new LinkedHashSet<Long>(PACKET_HISTORY_SIZE);

    private static final int HEADER_SIZE = 9;
    private static final String TAG = "Mesh:MTL";
    private static final int QUEUE_SIZE = 10;
    private static final int PACKET_HISTORY_SIZE = 100;

    /**
     * Only ever called once, this is the singleton constructor.
     */
    private MTL() {
        MeshSecurity.storeHmacKey("MASPKEY", "", "\0MASP");
        try {
            MeshSecurity.getHmacKey("NETKEY");
        } catch (IndexOutOfBoundsException e) {
            MeshSecurity.storeHmacKey("NETKEY", NETWORK_KEY_PHRASE, "\0MCP");
        }
        MeshSecurity.generateDhKeys();
    }

    /**
     * Gets the single class instance.
     *
     * @return An instance of this class.
     */
    static MTL getInstance() {
        return mSingleInstance;
    }

    /**
     * Start the rx and tx threads. This must be called before packets can be sent and received.
     */
    void start() {
        if (mStarted.compareAndSet(false, true)) {
            new Thread(rxThread).start();
            new Thread(txThread).start();
        }
    }

    /**
     * Queue a packet received from Lower Transport Layer to be processed by the MTL.
     *
     * @param packet Packet to be processed.
     */
    void queuePacket(Packet packet) {
        try {
            if (mRxQueue != null) {
                mRxQueue.put(packet);
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Queue a packet from the protocol layers to be processed and then transmitted to the Lower
     * Transport Layer.
     *
     * @param packet Packet to be transmitted.
     */
    void transmitPacket(Packet packet) {
        try {
            if (mTxQueue != null) {
                mTxQueue.put(packet);
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    private synchronized void addSeenPacket(long packetHmac) {
        if (mPacketHistory.size() >= PACKET_HISTORY_SIZE) {
            mPacketHistory.remove(mPacketHistory.iterator().next());
            mPacketHistory.add(packetHmac);
        } else {
            mPacketHistory.add(packetHmac);
        }
    }

    synchronized void resetHistory() {
        mPacketHistory.clear();
    }

    /**
     * Process a packet to discover its used level and pass it to the correct module for decoding.
     *
     * @param receivedPacket Packet to be processed.
     */
    void processPacket(Packet receivedPacket) {
        if (receivedPacket.getDataLength() - HEADER_SIZE <= 0) {
            /**
             * Too short to contain any data besides the HMAC and TTL.
             */
            return;
        }
        byte[] packetMinusHmac = receivedPacket.getArrayField(0,
                receivedPacket.getDataLength() - HEADER_SIZE, false);
        long packetHmacLong = receivedPacket.getLongField(packetMinusHmac.length, HMAC_SIZE, false);
        synchronized (this) {
            if (mPacketHistory.contains(packetHmacLong)) {
                return;/** Already seen this packet*/
            }
            addSeenPacket(packetHmacLong);
        }
        byte[] packetHmac = receivedPacket.getArrayField(packetMinusHmac.length, HMAC_SIZE, false);
        byte[] calculatedMasterHmac = MeshSecurity.calcPacketHmac("NETKEY", packetMinusHmac);
        if (calculatedMasterHmac != null && Arrays.equals(packetHmac, calculatedMasterHmac)) {
            if (packetMinusHmac.length < MCP.MIN_PACKET_SIZE) {
                Log.e(TAG, "Bad MCP packet received. Length is too short (length= "
                        + packetMinusHmac.length + ")");
            }
            if (MCP.getInstance().isSqnValid(packetMinusHmac)) {
                try {
                    MCP.getInstance().decryptPacket(packetMinusHmac);
                } catch (CryptoFailedException e1) {
                    Log.e(TAG, "Failed to decrypt MCP packet. Dropped.");
                    return;
                }
                MCP.getInstance().processReceivedPacket(
                        new Packet(Packet.ProtocolId.MCP, packetMinusHmac,
                                receivedPacket.getRssi()));
            }
            /**
             * If the SQN wasn't valid the packet is dropped
             */
            return;
        }
        byte[] calculatedMaspHmac = MeshSecurity.calcPacketHmac("MASPKEY", packetMinusHmac);
        if (calculatedMaspHmac != null && Arrays.equals(packetHmac, calculatedMaspHmac)) {
            MASP.getInstance().decryptPacket(packetMinusHmac);
            MASP.getInstance().processReceivedPacket(new Packet(Packet.ProtocolId.MASP,
                    packetMinusHmac, receivedPacket.getRssi()));
        }
    }

    /**
     * Process a packet from the upper protocols and send it to the lower layers.
     *
     * @param unprocessedPacket Packet to be processed.
     */
    void processPacketFromAbove(Packet unprocessedPacket) {
        byte[] encryptedDataWithoutHmac = null;
        byte[] packetHmac = null;
        if (unprocessedPacket.getProtocolId() == Packet.ProtocolId.MASP) {
            /**
             * MASP needs a special 'encryption'.
             */
            encryptedDataWithoutHmac = MASP.getInstance().encryptPacket(unprocessedPacket.getRawData());
            if (encryptedDataWithoutHmac != null) {
                packetHmac = MeshSecurity.calcPacketHmac("MASPKEY", encryptedDataWithoutHmac);
            }
        } else if (unprocessedPacket.getProtocolId() == Packet.ProtocolId.MCP) {
            try {
                encryptedDataWithoutHmac = MCP.getInstance().encryptPacket(unprocessedPacket.getRawData());
            } catch (CryptoFailedException ex) {
                encryptedDataWithoutHmac = null;
            }
            if (encryptedDataWithoutHmac != null) {
                packetHmac = MeshSecurity.calcPacketHmac("NETKEY", encryptedDataWithoutHmac);
            }
        }
        if (encryptedDataWithoutHmac == null) {
            Log.e(TAG, "Encryption failed! Packet not sent.");
            return;
        }
        int encryptedDataPlusHmacLength =
                encryptedDataWithoutHmac.length + MTL.HMAC_SIZE;
        byte[] encryptedDataPlusHmac = new byte[encryptedDataPlusHmacLength + 1];/**+1 for TTL too*/
        addSeenPacket(Utils.extractLongField(packetHmac, 0, HMAC_SIZE, false));
        System.arraycopy(encryptedDataWithoutHmac, 0, encryptedDataPlusHmac, 0,
                encryptedDataWithoutHmac.length);
        System.arraycopy(packetHmac, 0, encryptedDataPlusHmac,
                encryptedDataWithoutHmac.length, MTL.HMAC_SIZE);
        /** Packets are sent with a TTL of 255. */
        encryptedDataPlusHmac[encryptedDataPlusHmac.length - 1] = (byte) MCP.MAX_TTL;
        LeBearer.getInstance().sendPacket(encryptedDataPlusHmac);
    }

    /**
     * Runnable for processing the transmit queue and forwarding to the lower transport layers.
     */
    private Runnable txThread = new Runnable() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Packet packet = mTxQueue.take();
                    processPacketFromAbove(packet);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    /**
     * Runnable for processing the receive queue from the lower transport layers.
     */
    private Runnable rxThread = new Runnable() {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Packet packet = mRxQueue.take();
                    processPacket(packet);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };
}
