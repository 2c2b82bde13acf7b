/*
 * Runs MCP data and configuration transactions for one connection as a table of states, each
 * mapping incoming event codes to actions; getEvent turns each packet into the code used to pick
 * the action. Outgoing streams are pulled by the peer: each request names a byte index, and the
 * action answers with up to 8 bytes from that index. A request past the end triggers a flush and a
 * wait for its acknowledgement. Incoming streams are accepted strictly in order, with
 * mExpectedDataSqn counting received bytes and every fragment answered with the next wanted index.
 * Data blocks go out as fragments of at most 10 bytes without acknowledgement, and results reach
 * the client as Handler messages.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/* package */final class McpStateMachine extends StateMachine {
    private static final String TAG = "Mesh:" + McpStateMachine.class.getSimpleName();
    /**
     * Pause between data block fragments in DataBlockEntryAction.
     */
    private static final int DATA_BLOCK_SEND_DELAY_MS = 500;
    
    /* package */static final int STATE_IDLE = 2;
    /* package */static final int STATE_DATA_STREAM = 3;
    /* package */static final int STATE_DATA_BLOCK = 4;
    /* package */static final int STATE_FLUSH_END_SENT = 7;
    /* package */static final int STATE_CONFIG_GET_INFO = 8;
    /* package */static final int STATE_DATA_STREAM_RX = 5;
    /* package */static final int STATE_DATA_FLUSH_RX = 6;
    
    /**
     * Byte index into the outgoing buffer, shared by the stream and block send actions.
     */
    private int mStreamDataPointer;
    /**
     * Count of incoming stream bytes accepted so far, which is also the next sequence value wanted
     * from the peer.
     */
    private int mExpectedDataSqn;
    
    private final StateAction mFlushRxAction = new FlushRxAction();
    private final StateAction mDataStreamRxAction = new DataStreamRxAction();
    private final StateAction mDataBlockRxAction = new DataBlockRxAction();
    private final StateAction mDataStreamAction = new DataStreamAction();
    private final StateEntryAction mDataStreamEntryAction = new DataStreamEntryAction();
    private final StateEntryAction mDataBlockEntryAction = new DataBlockEntryAction();
    private final StateAction mFlushEndAckAction = new FlushEndAckAction();
    private final StateAction mGetInfoAction = new GetInfoAction();

    McpStateMachine(int connectionId, Handler handler) {
        super(STATE_IDLE, connectionId, handler);
        // Idle accepts the three ways a transfer can start toward this side: a flush, a data block
        // fragment or a stream fragment.
        newTransactionState(
                STATE_IDLE, "MCP: IDLE")
            .addActionForEvent((byte) 112, mFlushRxAction)
            .addActionForEvent((byte) 115, mDataBlockRxAction)
            .addActionForEvent((byte) 113, mDataStreamRxAction);
        
        // Entered for an outgoing stream; afterwards only peer requests (114) are handled until
        // the final flush.
        newTransactionState(
                STATE_DATA_STREAM, "MCP:DATASTREAM")
            .addActionForEvent((byte) 114, mDataStreamAction)
            .setEntryAction(mDataStreamEntryAction);
        
        newTransactionState(
                STATE_DATA_BLOCK, "MCP:DATABLOCK")
            .setEntryAction(mDataBlockEntryAction);

        // Waits for the peer's acknowledgement of the flush sent when the outgoing stream ran out.
        newTransactionState(
                STATE_FLUSH_END_SENT, "MCP:FLUSH END")
            .addActionForEvent((byte) 114, mFlushEndAckAction);
        
        newTransactionState(
                STATE_CONFIG_GET_INFO, "MCP:CONFIG GET INFO", 
                210)
            .addActionForEvent((byte) 12, mGetInfoAction);

        // Reached from FlushRxAction; it keeps taking fragments and flushes until a flush index
        // matches the bytes received.
        newTransactionState(
                STATE_DATA_STREAM_RX, "MCP: STREAM RX")
            .addActionForEvent((byte) 112, mFlushRxAction)
            .addActionForEvent((byte) 113, mDataStreamRxAction);
    }

    @Override
    void reset(int connectionId) {
        super.reset(connectionId);
        
        // Cleared after the base reset so the next stream in either direction starts at byte 0.
        mStreamDataPointer = 0;
        mExpectedDataSqn = 0;
    }
    
    @Override
    protected int getEvent(Packet packet) {
        byte eventByte = packet.getByteField(MCP.HEADER.OFFSET_OPCODE);
        // top bit set means a two-byte opcode
        if ((eventByte & ~0x7f) == -128) {
            // The byte sign-extends, so the mask test equals -128 exactly when bit 7 is set; the
            // opcode byte and the next one are then read together as a two-byte value with reverse
            // false.
            return packet.getIntField(MCP.HEADER.OFFSET_OPCODE, 2, false);
        }
        else {
            // With the top bit clear the value is 0..127, the same as the one-byte key opcode &
            // 0xff used by McpMessageProcessor.
            return eventByte;
        }
    }

    @Override
    protected void modifyPacketForResend(Packet packet) {
        // A resent packet gets a fresh sequence number from MCP rather than reusing its old one.
        packet.putField(MCP.getInstance().getNextSequenceNo(), MCP.HEADER.OFFSET_SQN,
                MCP.HEADER.SQN_LENGTH, true);
    }
    
    @Override
    void onTransactionTimeout() {
        // State 1 has no named constant in this class; there the expected response is looked up
        // through McpMessageProcessor, and elsewhere it comes from the current transaction state.
        // Either way the client gets message 201 with EXPECTEDMESSAGE.
        if (getCurrentState() == 1) {
            McpMessageProcessor processor = McpMessageProcessor.getProcessor(
                    getExpectedResponseOpcode());
            int responseMessage = processor.getResponseMessage();
            Bundle bundle = new Bundle();
            Message msg = Message.obtain(getClientHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", responseMessage);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            Bundle bundle = new Bundle();
            Message msg = Message.obtain(getClientHandler(), 201);
            bundle.putInt("EXPECTEDMESSAGE", getCurrentTransactionState().getExpectedMsg());
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
    
    private class DataBlockEntryAction extends StateEntryAction {
        @Override
        void process(Bundle data) {
            // Fragments go out once without resend, and the transaction then completes without
            // waiting for any reply.
            setResendEnabled(false);
            byte[] buffer = data.getByteArray("DATASTREAM");
            
            // Send data
            mStreamDataPointer = 0;
            // The sleep runs before every fragment but the first and blocks the calling thread. A
            // 35-byte buffer sends fragments of 10, 10, 10 and 5 bytes from offsets 0, 10, 20 and
            // 30, after 1.5 s of sleeping.
            while (mStreamDataPointer < buffer.length) {           
                // Check if delay needed
                if (mStreamDataPointer > 0) {
                    try {
                        Thread.sleep(DATA_BLOCK_SEND_DELAY_MS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Sleep failed");
                    }
                }
                int fragmentLength = Math.min(buffer.length - mStreamDataPointer, 
                        10);
                
                Packet dataBlock = MCP.getInstance().makeMcpPacket(
                        8 + fragmentLength, (byte) 115,
                        MCP.LOCAL_ADDR, getDeviceId());
                // Payload starts at offset 8, matching the 8 + fragmentLength size passed to
                // makeMcpPacket.
                dataBlock.putField(buffer, mStreamDataPointer, 8, fragmentLength, false);
                MTL.getInstance().transmitPacket(dataBlock);
                // Advances by the full fragment size; overshooting the end on the last fragment
                // just ends the loop.
                mStreamDataPointer += 10;
            }
            
            // Completion and message 213 come only after every fragment has been handed to MTL.
            transactionComplete();
            Message.obtain(getClientHandler(), 
                    213).sendToTarget();
        }
    }
    
    private final class DataBlockRxAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle data) {
            // Everything after offset 8 is the fragment; a packet whose data length is exactly 8
            // yields an empty array.
            byte[] fragment = packet.getArrayField(8, packet.getDataLength() - 8, false);
            Message clientMsg = Message.obtain(getClientHandler(),
                    215);
            Bundle responseData = new Bundle();
            
            // Send data fragment to client
            responseData.putByteArray("DATA", fragment);
            responseData.putInt("DEVICEID", getDeviceId());
            clientMsg.setData(responseData);
            clientMsg.sendToTarget();
            
            // Each block fragment is its own transaction and gets no reply packet.
            transactionComplete();
            return null;
        }
    }

    private class DataStreamAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle data) {
            
            // Let's just check those data for a moment
            if (data == null || !data.containsKey("DATASTREAM")) {
                Log.e(TAG, "Failed to get state data!");
                transactionComplete();
                return null;
            }
            
            Packet response = null;
            byte[] buffer = data.getByteArray("DATASTREAM");
            int destinationId = getDeviceId();
            // The peer's 2-byte requested index at offset 8; the response echoes it so the peer
            // can place the payload.
            int requestedDataIndex = packet.getIntField(8, 2, true);
            // Example: a 20-byte buffer and request 16 give 4 payload bytes in a 14-byte packet;
            // request 20 falls through to the flush branch.
            if (requestedDataIndex < buffer.length) {
                mStreamDataPointer = requestedDataIndex;
                
                // Send over some more data
                int payloadLength = Math.min(buffer.length - mStreamDataPointer,
                        8);
                // Layout: header up to offset 8, the index at offsets 8 and 9, payload from offset
                // 10.
                response = MCP.getInstance().makeMcpPacket(
                        10 + payloadLength,
                        (byte) 113, MCP.LOCAL_ADDR, destinationId);
                response.putField(mStreamDataPointer, 8, 2, true);
                response.putField(buffer, mStreamDataPointer,
                        10, payloadLength, false);
                
                return response;
            } else {
                // Send flush command
                response = MCP.getInstance().makeMcpPacket(
                        10,
                        (byte) 112, MCP.LOCAL_ADDR, destinationId);
                packet.putField(0, 8, 2, true);
                // The next 114 is handled by FlushEndAckAction, which finishes only when it
                // carries index 0.
                setState(STATE_FLUSH_END_SENT);
                return response;
            }
        }
    }
    
    private class DataStreamEntryAction extends StateEntryAction {
        @Override
        void process(Bundle data) {
            mStreamDataPointer = 0;
            // Stream sends are driven by peer requests, so automatic resend is turned off.
            setResendEnabled(false);
        }
    }
    
    private final class DataStreamRxAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle data) {
            int dataSqn = packet.getIntField(8, 2, true);
            // Only the fragment starting at the expected index is forwarded; duplicate and
            // out-of-order fragments are dropped but still answered.
            if (dataSqn == mExpectedDataSqn) {
                // Send data to client
                byte[] fragment = packet.getArrayField(10, packet.getDataLength() - 10, false);
                Message msg = Message.obtain(getClientHandler(),
                        214);
                Bundle bundle = new Bundle();
                // Example: expected 0 and an 8-byte fragment move the expected index to 8, which
                // the reply then asks for.
                mExpectedDataSqn += fragment.length;
                bundle.putByteArray("DATA", fragment);
                bundle.putInt("DATASQN", dataSqn);
                bundle.putInt("DEVICEID", getDeviceId());
                msg.setData(bundle);
                msg.sendToTarget();
            }

            // Send next seq no
            Packet response = MCP.getInstance().makeMcpPacket(10,
                    (byte) 114, MCP.LOCAL_ADDR, getDeviceId());
            response.putField(mExpectedDataSqn, 8, 2, true);
            return response;
        }
    }
    
    private final class FlushRxAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle data) {
            int finalDataSqn = packet.getIntField(8, 2, true);
            Packet response = MCP.getInstance().makeMcpPacket(10,
                    (byte) 114, MCP.LOCAL_ADDR, getDeviceId());
            
            response.putField(finalDataSqn, 8, 2, true);
            // Equal to the expected index means all data arrived: complete, notify with message
            // 216 and ack. Greater means data is missing, so the transaction ends with no reply.
            // Zero or below (re)starts receiving from finalDataSqn in STREAM_RX, e.g. a flush of 0
            // at idle begins a receive and is acked with 0.
            if (finalDataSqn != 0 && finalDataSqn >= mExpectedDataSqn) {
                if (mExpectedDataSqn != finalDataSqn) {
                    transactionComplete();
                    return null;
                }
                transactionComplete();
                
                // Notify client
                Message notifyMsg = Message.obtain(getClientHandler(), 
                        216);
                Bundle notifyBundle = new Bundle();
                notifyBundle.putInt("DEVICEID", getDeviceId());
                notifyMsg.setData(notifyBundle);
                notifyMsg.sendToTarget();
            } else {
                setState(STATE_DATA_STREAM_RX);
                mExpectedDataSqn = finalDataSqn;
            }
            
            return response;
        }
    }
    
    private class FlushEndAckAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle data) {
            // Only an acknowledgement carrying index 0 ends the outgoing stream; any other value
            // returns null and sets no state here.
            if (packet.getIntField(8, 2, true) == 0) {
                transactionComplete();
                Message.obtain(getClientHandler(), 
                        213).sendToTarget();
            }
            return null;
        }
    }
    
    private class GetInfoAction extends StateAction {
        @Override
        Packet process(Packet packet, Bundle bundle) {
            byte infoType = packet.getByteField(8);
            // The device id comes from the packet's source address, not from getDeviceId.
            int deviceId = packet.getIntField(MCP.HEADER.OFFSET_SRC_ADDR,
                    MCP.HEADER.SRC_ADDR_LENGTH, true);
            
            Bundle data = new Bundle();
            data.putInt("DEVICEID", deviceId);
            data.putByte("DEVICEINFO", infoType);
            // The info type is compared with DeviceInfo ordinals; VID and PID are 2 bytes at
            // offsets 9 and 11, and the version is 4 bytes at 13.
            if (infoType == (byte) ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
                byte[] vid = packet.getArrayField(9, 2, true);
                byte[] pid = packet.getArrayField(11, 2, true);
                byte[] version = packet.getArrayField(13, 4, true);
                data.putByteArray("VIDINFORMATION", vid);
                data.putByteArray("PIDINFORMATION", pid);
                data.putByteArray("VERSIONINFORMATION", version);
            } else if (infoType == (byte) ConfigModelApi.DeviceInfo.APPERANCE.ordinal()) {
                // Appearance occupies 3 bytes from offset 9.
                long appearance = packet.getLongField(9, 3, true);
                data.putLong("DEVICEINFORMATION", appearance);
            } else {
                // Any other info type is read as 8 bytes from offset 9.
                long infoData = packet.getLongField(9, 8, true);
                data.putLong("DEVICEINFORMATION", infoData);
            }
            transactionComplete();
            Message msg = Message.obtain(getClientHandler(), 210);
            msg.setData(data);
            msg.sendToTarget();
            return null;
        }
    }
}
