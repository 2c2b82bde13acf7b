/*
 * autoConnect creates a Link and calls connectGatt. The GATT callbacks then move that link through
 * onConnectionState, onServices and onNotifying until it reaches state 2. Outgoing frames go
 * through write into the link's queue, and pump sends them one at a time; onWritten releases the
 * next frame. Incoming notifications go to mProtocol.onNotify. Every GATT callback, the posted
 * reconnect and the adapter receiver take the service's lock before they touch mLinks.
 */
package com.quavidex.btsmartlight.btlight;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quavidex.blelib.ble.blesdk.callback.BleScanCallback;
import com.quavidex.blelib.ble.blesdk.callback.ConnectStateCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound service for the BLE lights: adapter switch, LE scan, and GATT links to up to
 * MAX_CONNECTIONS (7) lights at once, kept by MAC until disconnect(mac); a light that drops is
 * reconnected (background connectGatt) while the adapter is on.
 * Codes: startScan 0 started / 4 already scanning / 1 adapter off or refused; stopScan 0 stopped / 5 not
 * scanning; autoConnect 0 started / 6 already connecting or connected / 8 limit reached / 1
 * adapter off or refused. getDeviceConnectState 0 disconnected / 1 connecting / 2 connected
 * (connected = services found and notifications on). Callbacks and ACTION_DEVICE_CONNECT_STATUS
 * carry 2 connected / 4 disconnected. Writes are queued per light: one outstanding GATT write,
 * the next goes on onCharacteristicWrite.
 */
public class BleApiBtLight extends Service {
    /**
     * Counts every entry in mLinks, including lights that are still connecting or waiting to
     * reconnect, not only those that are connected.
     */
    public static final int MAX_CONNECTIONS = 7;

    /**
     * Created in onCreate, so it stays null until the service exists. Its commands come back into
     * this service through write.
     */
    public ProtocolBtLight mProtocol;

    private final IBinder mBinder = new LocalBinder();
    /**
     * A light stays in this map through drops and reconnects, and leaves it only through
     * disconnect or a failed autoConnect.
     */
    private final Map<String, Link> mLinks = new HashMap<String, Link>();
    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private volatile BleScanCallback mScanCallback;
    /**
     * Changed only under the service's lock, by startScan, stopScan and the adapter-off branch of
     * the receiver.
     */
    private boolean mScanning;
    private volatile ConnectStateCallback mUiCallback;

    /**
     * state uses the same codes as getDeviceConnectState. gatt is the current connection attempt,
     * and tx is the write characteristic found by onServices. busy means one GATT write is still
     * outstanding, and pumping means pump is already running for this link.
     */
    private static class Link {
        final String mac;
        ConnectStateCallback callback;
        BluetoothGatt gatt;
        BluetoothGattCharacteristic tx;
        int state;
        /**
         * Holds frames that have not yet been written. pump removes the head just before writing
         * it.
         */
        final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();
        boolean busy;
        boolean pumping;

        Link(String mac) {
            this.mac = mac;
        }
    }

    public class LocalBinder extends Binder {
        public BleApiBtLight getService() {
            return BleApiBtLight.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Main-looper handler used to post the reconnect after a drop, so that connectGatt is not
        // called from inside the GATT callback.
        mHandler = new Handler(Looper.getMainLooper());
        mProtocol = new ProtocolBtLight(this);
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStateReceiver);
        stopScan(null);
        // Iterates a copy of the keys, because disconnect removes entries from mLinks; removing
        // them while iterating the live key set would throw ConcurrentModificationException.
        for (String mac : new ArrayList<String>(mLinks.keySet())) {
            disconnect(mac);
        }
        super.onDestroy();
    }

    public boolean openBle() {
        return mAdapter.enable();
    }

    public boolean closeBle() {
        return mAdapter.disable();
    }

    /** 0 on, 1 off */
    public int getBleAdapterState() {
        return mAdapter.isEnabled() ? 0 : 1;
    }

    public void setConnectCallbackToUI(ConnectStateCallback callback) {
        mUiCallback = callback;
    }

    public synchronized int startScan(BleScanCallback callback) {
        // The callback is stored even when the result is 4, so a second caller takes over the scan
        // results.
        mScanCallback = callback;
        if (mScanning) {
            return 4;
        }
        if (!mAdapter.isEnabled() || !mAdapter.startLeScan(mLeScanCallback)) {
            return 1;
        }
        mScanning = true;
        return 0;
    }

    public synchronized int stopScan(BleScanCallback callback) {
        if (!mScanning) {
            return 5;
        }
        mAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;
        return 0;
    }

    public synchronized int getDeviceConnectState(String mac) {
        Link link = mLinks.get(mac);
        return link == null ? 0 : link.state;
    }

    public synchronized boolean isInAutoReconnectSet(String mac) {
        return mLinks.containsKey(mac);
    }

    /**
     * An existing link in state 0 can be restarted, and the limit applies only to new MACs. With 7
     * links, a new MAC gets 8, while a known MAC in state 0 is reused.
     */
    public synchronized int autoConnect(String mac, ConnectStateCallback callback) {
        Link link = mLinks.get(mac);
        if (link != null && link.state != 0) {
            return 6;
        }
        if (link == null && mLinks.size() >= MAX_CONNECTIONS) {
            return 8;
        }
        if (!mAdapter.isEnabled()) {
            return 1;
        }
        if (link == null) {
            link = new Link(mac);
            mLinks.put(mac, link);
        }
        link.callback = callback;
        if (!connect(link, false)) {
            // A refused connectGatt removes the link, even one that was already in the set.
            mLinks.remove(mac);
            return 1;
        }
        return 0;
    }

    /** Disconnects the light and forgets it (no reconnection). */
    public synchronized boolean disconnect(String mac) {
        // Removing the link first makes linkOf ignore this gatt's later callbacks, so no reconnect
        // is scheduled. A link that never reached state 2 leaves without a report.
        Link link = mLinks.remove(mac);
        if (link == null) {
            return false;
        }
        if (link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
        }
        if (link.state == 2) {
            report(link, 4);
        }
        return true;
    }

    /** Sends a frame to a connected light; queued, or when !queued only if the light is idle. */
    synchronized boolean write(String mac, byte[] frame, boolean queued) {
        Link link = mLinks.get(mac);
        // A non-queued frame is refused while a write is outstanding or frames are waiting.
        if (link == null || link.state != 2 || (!queued && (link.busy || !link.queue.isEmpty()))) {
            return false;
        }
        link.queue.add(frame);
        // pump's result reflects only this frame: true unless its own write was refused.
        return pump(link, frame);
    }

    // Robolectric answers onCharacteristicWrite inside writeCharacteristic: the pumping flag keeps
    // that nested call from writing, the loop here sends the next frame instead.
    private boolean pump(Link link, byte[] mine) {
        // ok turns false only when the refused frame is the caller's own (compared by reference).
        // With queue [A, B] and A refused, B's caller still gets true, and the loop then writes B.
        boolean ok = true;
        if (link.pumping) {
            return ok;
        }
        link.pumping = true;
        // The loop ends once a write is accepted (busy), and onWritten sends the next frame. It
        // also ends if the link leaves state 2.
        while (!link.busy && link.state == 2 && !link.queue.isEmpty()) {
            byte[] frame = link.queue.poll();
            link.busy = true;
            link.tx.setValue(frame);
            // The refused frame has already been removed from the queue, so it is lost. Clearing
            // busy lets the loop try the next frame.
            if (!link.gatt.writeCharacteristic(link.tx)) {
                link.busy = false;
                ok &= frame != mine;
            }
        }
        link.pumping = false;
        return ok;
    }

    private boolean connect(Link link, boolean background) {
        // Setting state 1 before connectGatt lets linkOf accept callbacks that arrive early.
        // Nulling gatt lets the first callback's gatt be adopted.
        link.state = 1;
        link.gatt = null;
        // background is passed as connectGatt's autoConnect flag: false for the first attempt from
        // autoConnect, true for reconnects.
        BluetoothGatt gatt = mAdapter.getRemoteDevice(link.mac).connectGatt(this, background, mGattCallback);
        if (gatt == null) {
            link.state = 0;
            return false;
        }
        // the callbacks may already have run inside connectGatt
        if (link.gatt == null && link.state == 1) {
            // Adopt the returned gatt only if no callback has already set it and the link was not
            // dropped or advanced meanwhile.
            link.gatt = gatt;
        }
        return true;
    }

    /**
     * Calls the link's callback first, then the UI callback unless it is the same object (so it is
     * not called twice), then broadcasts. It runs under the service's lock.
     */
    private void report(Link link, int state) {
        ConnectStateCallback ui = mUiCallback;
        if (link.callback != null) {
            link.callback.onConnectStateCallback(link.mac, state);
        }
        if (ui != null && ui != link.callback) {
            ui.onConnectStateCallback(link.mac, state);
        }
        sendBroadcast(new Intent("ACTION_DEVICE_CONNECT_STATUS")
                .putExtra("EXTRA_DEVICE_CONNECT_STATUS_ADDRESS", link.mac)
                .putExtra("EXTRA_DEVICE_CONNECT_STATUS", state));
    }

    /**
     * The link stays in mLinks in state 0 so a reconnect can reuse it. Queued frames are
     * discarded, and 4 is reported only if the link had reached state 2.
     */
    private void dropped(Link link) {
        boolean wasConnected = link.state == 2;
        if (link.gatt != null) {
            link.gatt.close();
        }
        link.gatt = null;
        link.state = 0;
        link.queue.clear();
        link.busy = false;
        if (wasConnected) {
            report(link, 4);
        }
    }

    /** The link for this gatt, or null when the light was forgotten or the gatt is an old one. */
    private Link linkOf(BluetoothGatt gatt) {
        // Callbacks from a closed earlier gatt no longer match link.gatt and return null. When
        // callbacks arrive before connect has stored the gatt, the first caller's gatt is adopted.
        Link link = mLinks.get(gatt.getDevice().getAddress());
        if (link == null || link.state == 0) {
            return null;
        }
        if (link.gatt == null) {
            link.gatt = gatt;
        }
        return link.gatt == gatt ? link : null;
    }

    private synchronized void onConnectionState(BluetoothGatt gatt, int newState) {
        final Link link = linkOf(gatt);
        if (link == null) {
            return;
        }
        // The connection status argument is not checked. Connected starts service discovery, and
        // if discovery cannot start, the light is forgotten.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                disconnect(link.mac);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            dropped(link);
            // The posted reconnect checks everything again, because the light may have been
            // forgotten, replaced by a new autoConnect, or reconnected, or the adapter turned off,
            // before the runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleApiBtLight.this) {
                        if (mLinks.get(link.mac) == link && link.state == 0 && mAdapter.isEnabled()) {
                            connect(link, true);
                        }
                    }
                }
            });
        }
    }

    private synchronized void onServices(BluetoothGatt gatt, int status) {
        Link link = linkOf(gatt);
        if (link == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(ProtocolBtLight.SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(ProtocolBtLight.NOTIFY_UUID);
        // Any missing service, characteristic or failed status forgets the light instead of
        // retrying.
        link.tx = service == null ? null : service.getCharacteristic(ProtocolBtLight.WRITE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || link.tx == null || rx == null
                || !gatt.setCharacteristicNotification(rx, true)) {
            disconnect(link.mac);
            return;
        }
        BluetoothGattDescriptor ccc = rx.getDescriptor(ProtocolBtLight.CCC_UUID);
        // Without a client configuration descriptor, notifications count as enabled straight away.
        if (ccc == null) {
            onNotifying(gatt, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(ccc)) {
            disconnect(link.mac);
        }
    }

    private synchronized void onNotifying(BluetoothGatt gatt, int status) {
        Link link = linkOf(gatt);
        // Only a link that is still connecting advances, so a repeated descriptor-write callback
        // does not report connected a second time.
        if (link == null || link.state != 1) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect(link.mac);
            return;
        }
        link.state = 2;
        report(link, 2);
    }

    private synchronized void onWritten(BluetoothGatt gatt) {
        Link link = linkOf(gatt);
        if (link != null) {
            // The write status is ignored, so a failed write also frees the link for the next
            // frame.
            link.busy = false;
            pump(link, null);
        }
    }

    private synchronized void onNotification(BluetoothGatt gatt, byte[] value) {
        // Notifications from a forgotten light or an old gatt are discarded.
        if (linkOf(gatt) != null) {
            mProtocol.onNotify(value);
        }
    }

    /**
     * Each callback forwards to a synchronized method, so GATT events are serialized with the
     * public API calls.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            onConnectionState(gatt, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onServices(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onNotifying(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWritten(gatt);
        }

        // Older Android versions deliver the value through the characteristic, and the newer
        // overload passes it directly; both lead to onNotification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onNotification(gatt, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onNotification(gatt, value);
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The volatile field is read once into a local, so a concurrent stopScan or startScan
            // cannot change it between the null check and the call.
            BleScanCallback callback = mScanCallback;
            if (callback != null) {
                callback.onScanCallback(device, rssi, scanRecord);
            }
        }
    };

    // Passes the system's adapter state on (0 on, 1 off). Off ends the scan and every link (the
    // lights stay in the reconnect set); on reconnects them.
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, and the intermediate turning-on and turning-off states are
            // ignored as well.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            boolean on = state == BluetoothAdapter.STATE_ON;
            // The broadcast is sent before the lock is taken, so listeners hear the change before
            // links are dropped or reconnected.
            sendBroadcast(new Intent("ACTION_BLUETHOOTH_STATE_CHANGE").putExtra("EXTRA_BLUETHOOTH_STATE_CHANGE", on ? 0 : 1));
            synchronized (BleApiBtLight.this) {
                if (!on) {
                    mScanning = false;
                    mAdapter.stopLeScan(mLeScanCallback);
                }
                // Iterates a copy, so links removed from the map during a reconnect do not disturb
                // the loop.
                for (Link link : new ArrayList<Link>(mLinks.values())) {
                    // Only links in state 0 are reconnected, and links already connecting are left
                    // alone.
                    if (on && link.state == 0) {
                        connect(link, true);
                    } else if (!on) {
                        dropped(link);
                    }
                }
            }
        }
    };
}
