/*
 * Stand-in for a BLE light, a device outside the project (not rebuilt), on Robolectric's Bluetooth
 * shadows. It advertises its name to the LE scan callbacks the app registered, accepts the app's
 * GATT connection with the service and characteristics of ProtocolBtLight, decodes every frame
 * the app writes into the light's state (colour, clock, auto flags, both alarms, gradient) and
 * answers readColor / readAlarm from that state by notification. Auto-off blanks the light when
 * the link goes down, auto-on restores its last colour on connection. dropLink() ends the link;
 * setInRange(false) keeps the app's next connection attempts pending until it is back in range.
 */
package com.quavidex.btsmartlight.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.quavidex.btsmartlight.btlight.ProtocolBtLight;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hooks into the app's connectGatt through the device shadow's connection interceptor. accept
 * wraps the app's GATT callback so that disconnections, descriptor writes and characteristic
 * writes pass through the light before they reach the app. It then brings the link up later on the
 * main looper, or parks it in pending while the light is out of range. All light state is guarded
 * by the instance lock, and the app's callbacks are called outside that lock. Replies to read
 * frames are sent only after the app has written the enable-notification value to the notify
 * characteristic's descriptor on the current connection; otherwise they are dropped. Nothing here
 * advances the stored clock or fires the stored alarms.
 */
public class BleLightStandIn {
    public static final String DEFAULT_NAME = "BLE-LED";

    public record Alarm(boolean turnOn, int hour, int minute, int second, int days, byte[] color) {
    }

    private final String address;
    private final String name;
    private final BluetoothDevice device;
    private boolean inRange = true;
    private Runnable pending;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;
    private int connections;

    private byte[] color = new byte[4];
    private byte[] lastOn = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
    private int gradient = -1;
    private LocalDateTime clock;
    private int dayOfWeek;
    private boolean autoOffOnDisconnect;
    private boolean autoOnOnConnect;
    private final Alarm[] alarms = new Alarm[2];
    private final List<byte[]> frames = new ArrayList<>();

    public BleLightStandIn(String address) {
        this(address, DEFAULT_NAME);
    }

    public BleLightStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement (flags, complete local name) to every LE scan callback; none while connected. */
    public void advertise(int rssi) {
        if (isConnected()) {
            return;
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[Math.max(31, 5 + n.length)];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
    }

    public void dropLink() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
        }
        if (g != null) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    public void setInRange(boolean inRange) {
        Runnable r;
        synchronized (this) {
            this.inRange = inRange;
            r = inRange ? pending : null;
            if (r != null) {
                pending = null;
            }
        }
        if (r != null) {
            r.run();
        }
    }

    // Runs inside the app's connectGatt.
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(ProtocolBtLight.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(ProtocolBtLight.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(ProtocolBtLight.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(ProtocolBtLight.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkDown(gatt);
                }
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                synchronized (BleLightStandIn.this) {
                    if (gatt == BleLightStandIn.this.gatt && d.getCharacteristic() == notify) {
                        notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                }
                appCallback.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                appCallback.onCharacteristicWrite(gatt, c, status);
                if (c == tx) {
                    receive(frame);
                }
            }
        });
        Runnable link = () -> link(g, appCallback, notify);
        synchronized (this) {
            if (!inRange) {
                pending = link;
                return;
            }
        }
        // a real link comes up after connectGatt has returned, never inside it
        new Handler(Looper.getMainLooper()).post(link);
    }

    private void link(BluetoothGatt g, BluetoothGattCallback appCallback, BluetoothGattCharacteristic notify) {
        if (shadowOf(g).isClosed()) {
            return;
        }
        synchronized (this) {
            gatt = g;
            app = appCallback;
            rx = notify;
            notifying = false;
            connections++;
            if (autoOnOnConnect && isOff()) {
                color = lastOn.clone();
            }
        }
        shadowOf(g).notifyConnection(address);
    }

    private synchronized void linkDown(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        gatt = null;
        notifying = false;
        if (autoOffOnDisconnect) {
            color = new byte[4];
        }
    }

    private void receive(byte[] f) {
        byte[] answer = null;
        synchronized (this) {
            frames.add(f);
            int index = f.length > 1 ? f[1] & 0xFF : -1;
            switch (f[0]) {
                case ProtocolBtLight.SET_COLOR -> {
                    if (f.length == 5) {
                        color = Arrays.copyOfRange(f, 1, 5);
                        gradient = -1;
                        if (!isOff()) {
                            lastOn = color.clone();
                        }
                    }
                }
                case ProtocolBtLight.READ_COLOR -> answer = new byte[]{ProtocolBtLight.READ_COLOR, color[0], color[1], color[2], color[3]};
                case ProtocolBtLight.SET_TIME -> {
                    if (f.length == 10) {
                        clock = LocalDateTime.of(((f[1] & 0xFF) << 8) | (f[2] & 0xFF), f[3], f[4], f[5], f[6], f[7]);
                        dayOfWeek = f[8];
                        autoOffOnDisconnect = (f[9] & 1) != 0;
                        autoOnOnConnect = (f[9] & 2) != 0;
                    }
                }
                case ProtocolBtLight.SET_ALARM -> {
                    if (f.length == 11 && index < 2) {
                        alarms[index] = new Alarm(f[2] == 1, f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0x7F, Arrays.copyOfRange(f, 7, 11));
                    }
                }
                case ProtocolBtLight.CANCEL_ALARM -> {
                    if (index == 0 || index == 1) {
                        alarms[index] = null;
                    }
                }
                case ProtocolBtLight.READ_ALARM -> {
                    if (index == 0 || index == 1) {
                        Alarm a = alarms[index];
                        answer = a == null ? new byte[]{ProtocolBtLight.READ_ALARM, (byte) index, 0, 0, 0}
                                : new byte[]{ProtocolBtLight.READ_ALARM, (byte) index, 1, (byte) a.hour(), (byte) a.minute()};
                    }
                }
                case ProtocolBtLight.GRADIENT -> {
                    if (index >= 0) {
                        gradient = index;
                    }
                }
                default -> {
                }
            }
        }
        if (answer != null) {
            notifyApp(answer);
        }
    }

    private void notifyApp(byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback cb;
        BluetoothGattCharacteristic c;
        synchronized (this) {
            if (!notifying || gatt == null) {
                return;
            }
            g = gatt;
            cb = app;
            c = rx;
        }
        c.setValue(value);
        cb.onCharacteristicChanged(g, c, value);
    }

    private boolean isOff() {
        return color[0] == 0 && color[1] == 0 && color[2] == 0 && color[3] == 0;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized boolean isConnected() {
        return gatt != null;
    }

    /** Connections accepted so far. */
    public synchronized int getConnections() {
        return connections;
    }

    /** R, G, B, W */
    public synchronized byte[] getColor() {
        return color.clone();
    }

    /** Gradient profile running, -1 when a plain colour was set after it. */
    public synchronized int getGradient() {
        return gradient;
    }

    /** The time last set by the app (not running), or null. */
    public synchronized LocalDateTime getClock() {
        return clock;
    }

    /** 1 = Sunday .. 7 = Saturday, 0 before the clock was set. */
    public synchronized int getDayOfWeek() {
        return dayOfWeek;
    }

    public synchronized boolean isAutoOffOnDisconnect() {
        return autoOffOnDisconnect;
    }

    public synchronized boolean isAutoOnOnConnect() {
        return autoOnOnConnect;
    }

    /** index 1 = the "on" alarm, 0 = the "off" alarm; null when not set. */
    public synchronized Alarm getAlarm(int index) {
        return alarms[index];
    }

    /** Every frame the app wrote, in order. */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }
}
