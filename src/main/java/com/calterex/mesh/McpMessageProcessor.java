/*
 * Maps incoming MCP event codes to processors that unpack a packet's payload into a Bundle and
 * post it as a Handler message. newProcessor creates a processor and registers it in a shared
 * static table, and chained addField calls then describe its fields. processEvent looks up the
 * event and rejects packets shorter than MCP.MIN_PACKET_SIZE plus the sum of the field lengths. It
 * then lets process copy each field out by type. All fields must be added before packets arrive,
 * since the length check reads the running total.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

final class McpMessageProcessor {
    private final static String TAG = "Mesh: " + McpMessageProcessor.class.getSimpleName();
    /**
     * Shared by every instance and keyed by event code; registering the same key again replaces
     * the earlier processor in the HashMap.
     */
    private static HashMap<Integer, McpMessageProcessor> mProcessors = new HashMap<Integer, McpMessageProcessor>();
    private ArrayList<Field> mFields = new ArrayList<Field>();
    /**
     * Handler message code posted by process; McpStateMachine also reads it through
     * getResponseMessage when reporting a timeout.
     */
    private int mResponseMessage;
    /**
     * Minimum packet data length: it starts at MCP.MIN_PACKET_SIZE and grows by each added field's
     * length whatever its offset, so fields of lengths 2 and 4 require MIN_PACKET_SIZE + 6.
     */
    private int mResponseLength;
    
    enum FieldType { UNKNOWN, INT, LONG, BYTE_ARRAY, BYTE, BOOLEAN };
    
    private class Field {
        public FieldType type;
        public int offset;
        public int length;
        /**
         * Passed unchanged to the Packet getters; the four-argument constructor leaves it true.
         */
        public boolean reverse = true;
        public String name;
        
        public Field(FieldType type, int offset, int length, String name) {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
        }
        
        public Field(FieldType type, int offset, int length, String name, boolean reverse) {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.name = name;
            this.reverse = reverse;
        }
    }
    
    static McpMessageProcessor newProcessor(byte opcode, int responseMessage) {
        McpMessageProcessor processor = new McpMessageProcessor();
        processor.mResponseMessage = responseMessage;
        processor.mResponseLength = MCP.MIN_PACKET_SIZE;
        // Masking with 0xff keeps the key in 0..255, so opcode (byte) 0x8A is stored under 138
        // rather than -118.
        mProcessors.put(opcode & 0xff, processor);
        return processor;
    }
    
    static McpMessageProcessor newProcessor(byte opcode0, byte opcode1, int responseMessage) {
        McpMessageProcessor processor = new McpMessageProcessor();
        processor.mResponseMessage = responseMessage;
        processor.mResponseLength = MCP.MIN_PACKET_SIZE;
        // Two-byte key with the first byte high and the second low, e.g. 0x81 and 0x02 give
        // 0x8102; a first byte of zero gives the same key as the one-byte form.
        mProcessors.put((opcode0 & 0xff) << 8 | (opcode1 & 0xff), processor);
        return processor;
    }
    
    static McpMessageProcessor getProcessor(int event) {
        return mProcessors.get(event);
    }
    
    static boolean processEvent(int event, Handler handler, Packet packet) {
        if (mProcessors.containsKey(event)) {
            McpMessageProcessor processor = mProcessors.get(event);
            
            // check packet is long enough for this event
            if (packet.getDataLength() < processor.mResponseLength) {
                Log.e(TAG, "MCP packet with opcode " + String.format("0x%x", event) + " is too short");
                return false;
            }
            
            mProcessors.get(event).process(handler, packet);
            return true;
        }
        return false;
    }
    
    /**
     * Adds the field's length to mResponseLength and returns this so registrations can be chained
     * after newProcessor.
     */
    McpMessageProcessor addField(FieldType type, int offset, int length, String name) {
        mFields.add(new Field(type, offset, length, name));
        mResponseLength += length;
        return this;
    }
    
    McpMessageProcessor addField(FieldType type, int offset, int length, String name, boolean reverse) {
        mFields.add(new Field(type, offset, length, name, reverse));
        mResponseLength += length;
        return this;
    }
    
    void process(Handler handler, Packet packet) {
        Message msg = handler.obtainMessage(mResponseMessage);        
        if (mFields.size() > 0) {
            Bundle bundle = new Bundle();

            // DEVICEID comes from the header's source address and is added only when the processor
            // has fields; a field named DEVICEID would overwrite it, since Bundle keys are unique.
            bundle.putInt("DEVICEID", packet.getIntField(MCP.HEADER.OFFSET_SRC_ADDR,
                    MCP.HEADER.SRC_ADDR_LENGTH, true));

            for (Field field : mFields) {
                switch(field.type) {
                case INT:
                    bundle.putInt(field.name, packet.getIntField(field.offset, field.length, field.reverse));
                    break;

                case LONG:
                    bundle.putLong(field.name, packet.getLongField(field.offset, field.length, field.reverse));
                    break;

                case BYTE_ARRAY:
                    bundle.putByteArray(field.name, packet.getArrayField(field.offset, field.length, field.reverse));
                    break;

                case BYTE:
                    bundle.putByte(field.name, packet.getByteField(field.offset));
                    break;
                    
                case BOOLEAN:
                    // The byte is signed, so 0x01 gives true while 0x80 to 0xFF give false.
                    bundle.putBoolean(field.name, packet.getByteField(field.offset) > 0);
                    break;

                // UNKNOWN fields are skipped and add nothing to the bundle.
                default:
                    break;
                }
            }

            msg.setData(bundle);
        }
        // Sent even when there are no fields, as a bare message carrying no data.
        msg.sendToTarget();
    }
    
    int getResponseMessage() {
        return mResponseMessage;
    }
}
