package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * GATT link to the bridge, which carries mesh packets ([payload|HMAC(8)|TTL]) between the phone
 * and the mesh.
 * <p>
 * The bridge advertises the 16-bit service UUID 0xFEF1 and serves:
 * <ul>
 * <li>service {@link #SERVICE} 0000fef1-0000-1000-8000-00805f9b34fb;</li>
 * <li>characteristic {@link #TO_BRIDGE} (write with response): phone to bridge;</li>
 * <li>characteristic {@link #FROM_BRIDGE} (notify, with the 0x2902 client configuration
 * descriptor): bridge to phone.</li>
 * </ul>
 * Framing, both directions: the default ATT MTU is kept, so every write or notification is one
 * frame of at most 20 bytes, {@code [more][up to 19 packet bytes]}. {@code more} is 1 when further
 * frames of the same packet follow and 0 on its last frame; the receiver appends frames until it
 * sees 0. One write is outstanding at a time. The link is ready (message 0 to the handler) once
 * services are discovered and notifications are enabled; message 1 is posted when it is lost.
 */
final class LeBearer {
    static final UUID SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    static final UUID TO_BRIDGE = UUID.fromString("5d3a0001-6b1e-4c8f-9a41-0e7c2b9f6d10");
    static final UUID FROM_BRIDGE = UUID.fromString("5d3a0002-6b1e-4c8f-9a41-0e7c2b9f6d10");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int FRAME_SIZE = 20;

    private static final LeBearer mSingleInstance = new LeBearer();

    private final ArrayDeque<byte[]> mFrames = new ArrayDeque<byte[]>();
    private final ByteArrayOutputStream mRxBuffer = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mTx;
    private boolean mWriting;
    private boolean mDraining;
    private Handler mHandler;

    static LeBearer getInstance() {
        return mSingleInstance;
    }

    synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    synchronized void connect(Context context, BluetoothDevice device) {
        disconnect();
        mGatt = device.connectGatt(context, false, mCallback);
    }

    /**
     * Closes the link without posting message 1.
     */
    synchronized void disconnect() {
        BluetoothGatt gatt = clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private synchronized BluetoothGatt clear() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mTx = null;
        mFrames.clear();
        mWriting = false;
        return gatt;
    }

    /**
     * Called on the MTL tx thread with a complete over-the-air packet; dropped when no bridge is
     * ready.
     */
    synchronized void sendPacket(byte[] data) {
        if (mTx == null) {
            return;
        }
        for (int i = 0; i < data.length; i += FRAME_SIZE - 1) {
            int end = Math.min(data.length, i + FRAME_SIZE - 1);
            byte[] frame = new byte[end - i + 1];
            frame[0] = (byte) (end < data.length ? 1 : 0);
            System.arraycopy(data, i, frame, 1, end - i);
            mFrames.add(frame);
        }
        writeNext();
    }

    /**
     * onCharacteristicWrite may run inside writeCharacteristic on this thread; it then only clears
     * mWriting and this loop sends the next frame.
     */
    private synchronized void writeNext() {
        if (mDraining) {
            return;
        }
        mDraining = true;
        while (!mWriting && mTx != null && !mFrames.isEmpty()) {
            mWriting = true;
            mTx.setValue(mFrames.poll());
            if (!mGatt.writeCharacteristic(mTx)) {
                mWriting = false;
            }
        }
        mDraining = false;
    }

    private synchronized void post(int what) {
        if (mHandler != null) {
            Message.obtain(mHandler, what).sendToTarget();
        }
    }

    private void received(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return;
        }
        byte[] packet = null;
        synchronized (mRxBuffer) {
            mRxBuffer.write(frame, 1, frame.length - 1);
            if (frame[0] == 0) {
                packet = mRxBuffer.toByteArray();
                mRxBuffer.reset();
            }
        }
        if (packet != null) {
            MTL.getInstance().queuePacket(new Packet(Packet.ProtocolId.MCP, packet, 0));
        }
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (LeBearer.this) {
                    mGatt = gatt;
                }
                synchronized (mRxBuffer) {
                    mRxBuffer.reset();
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (LeBearer.this) {
                    if (gatt != mGatt) {
                        return;
                    }
                    clear();
                }
                gatt.close();
                post(1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            if (service == null || service.getCharacteristic(TO_BRIDGE) == null
                    || service.getCharacteristic(FROM_BRIDGE) == null) {
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic rx = service.getCharacteristic(FROM_BRIDGE);
            gatt.setCharacteristicNotification(rx, true);
            BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            synchronized (LeBearer.this) {
                if (gatt != mGatt || status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                mTx = gatt.getService(SERVICE).getCharacteristic(TO_BRIDGE);
            }
            post(0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            synchronized (LeBearer.this) {
                mWriting = false;
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            received(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            received(value);
        }
    };
}
