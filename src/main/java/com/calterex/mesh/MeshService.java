package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Arrays;

/**
 * The app's entry to the mesh: starts the transport, links to a bridge through {@link LeBearer},
 * scans for mesh adverts with the app's callback and forwards the app's requests to the stack.
 * <p>
 * Mesh packets in adverts: an AD structure of type 0x16 (service data, 16-bit UUID) for UUID
 * 0xFEF1, i.e. {@code [len][0x16][F1 FE][payload|HMAC(8)|TTL]}; its data after the UUID is one
 * over-the-air packet.
 */
public class MeshService extends Service {
    private static final int AD_SERVICE_DATA = 0x16;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    private BluetoothAdapter.LeScanCallback mScanCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        MTL.getInstance().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnectBridge();
        super.onDestroy();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
        UpperProtocolLayer.setClientHandler(handler);
        LeBearer.getInstance().setHandler(handler);
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        stopScan();
        mScanCallback = callback;
        BluetoothAdapter.getDefaultAdapter().startLeScan(callback);
    }

    public void connectBridge(BluetoothDevice device) {
        LeBearer.getInstance().connect(this, device);
    }

    public void disconnectBridge() {
        stopScan();
        LeBearer.getInstance().disconnect();
    }

    private void stopScan() {
        if (mScanCallback != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * Walks the AD structures ([len][type][data], len 0 ends the record) and queues every mesh
     * packet found.
     */
    public void processMeshAdvert(byte[] scanRecord, int rssi) {
        int i = 0;
        while (i < scanRecord.length && scanRecord[i] != 0) {
            int len = scanRecord[i] & 0xff;
            if (i + len >= scanRecord.length) {
                break;
            }
            if (len > 3 && scanRecord[i + 1] == AD_SERVICE_DATA
                    && scanRecord[i + 2] == (byte) 0xF1 && scanRecord[i + 3] == (byte) 0xFE) {
                MTL.getInstance().queuePacket(new Packet(Packet.ProtocolId.MCP,
                        Arrays.copyOfRange(scanRecord, i + 4, i + 1 + len), rssi));
            }
            i += len + 1;
        }
    }

    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        UpperProtocolLayer.setDiscoveryFilterEnabled(enabled);
    }

    /**
     * A refused association is reported like a failed one: 201 with EXPECTEDMESSAGE 101.
     */
    public void associateDevice(int uuidHash, long authCode) {
        try {
            MASP.getInstance().associateDevice(uuidHash, authCode);
        } catch (AssociationFailedException e) {
            Message msg = Message.obtain(mHandler, 201);
            Bundle data = new Bundle();
            data.putInt("EXPECTEDMESSAGE", 101);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    public void setNextDeviceId(int deviceId) {
        MCP.getInstance().setNextDeviceId(deviceId);
    }
}
