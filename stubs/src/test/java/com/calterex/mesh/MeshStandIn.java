/*
 * Stand-in for the mesh hardware, which is outside the project: a bridge and the mesh lights
 * behind it, played on Robolectric's Bluetooth shadows. The bridge advertises the service 0xFEF1
 * (02 01 06 03 03 F1 FE) to every recorded LE scan callback, accepts the GATT link LeBearer defines
 * (service, write and notify characteristics, 20-byte frames) and carries packets between the phone
 * and its lights. A light that is not associated advertises MASP DEVICE_ID packets in MeshService's
 * advert format (AD type 0x16, UUID F1 FE, MAC'd under MASPKEY). It answers the MASP association
 * from its own P-192 key pair (BouncyCastle) and checks the phone's confirmation; afterwards it
 * answers MCP requests, encrypted under the network key it was given, from its own state. Every
 * reply is computed from the request; replies reach the phone on the bridge's worker thread.
 */
package com.calterex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MeshStandIn {
    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private static final ECDomainParameters P192 =
            new ECDomainParameters(CustomNamedCurves.getByName("secp192r1"));
    private static final SecureRandom RANDOM = new SecureRandom();
    /** MTL's MASP key: the first 16 bytes of SHA-256("" || "\0MASP"). */
    private static final byte[] MASP_KEY;

    static {
        try {
            MASP_KEY = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest("\0MASP".getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice bridge;
    private final List<Light> lights = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MeshStandIn bridge");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream fromPhone = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private volatile boolean notifying;
    private BluetoothGattCharacteristic toPhone;

    /** A bridge named "Mesh Bridge" with {@code lightCount} unassociated lights. */
    public MeshStandIn(int lightCount) {
        int n = INSTANCES.incrementAndGet() & 0xff;
        bridge = adapter.getRemoteDevice(String.format("F1:FE:%02X:00:00:00", n));
        shadowOf(bridge).setName("Mesh Bridge");
        shadowOf(bridge).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(bridge).setGattConnectionInterceptor(this::accept);
        for (int i = 1; i <= lightCount; i++) {
            lights.add(new Light(adapter.getRemoteDevice(
                    String.format("F1:FE:%02X:00:00:%02X", n, i))));
        }
    }

    public BluetoothDevice getBridge() {
        return bridge;
    }

    public Light getLight(int index) {
        return lights.get(index);
    }

    /** True while a phone is linked with notifications enabled. */
    public boolean isLinked() {
        return gatt != null && notifying;
    }

    /** One advertising interval: the bridge's advert, then a DEVICE_ID of each unassociated light. */
    public void advertise() {
        deliverAdvert(bridge, -50,
                Arrays.copyOf(new byte[]{2, 1, 6, 3, 3, (byte) 0xF1, (byte) 0xFE}, 31));
        for (Light light : lights) {
            byte[] packet = light.deviceIdAdvert();
            if (packet != null) {
                byte[] record = new byte[4 + packet.length];
                record[0] = (byte) (3 + packet.length);
                record[1] = 0x16;
                record[2] = (byte) 0xF1;
                record[3] = (byte) 0xFE;
                System.arraycopy(packet, 0, record, 4, packet.length);
                deliverAdvert(light.device, -60, record);
            }
        }
    }

    /** The bridge drops the link (out of range, powered off). */
    public void dropLink() {
        BluetoothGatt current = gatt;
        if (current != null) {
            shadowOf(current).notifyDisconnection(bridge.getAddress());
        }
    }

    private void deliverAdvert(BluetoothDevice device, int rssi, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Each advert reaches every registered LeScanCallback straight away, with the fixed
            // RSSI passed in, and only when a test calls advertise; a real adapter reports scan
            // results on its own schedule as devices advertise, each with a measured RSSI.
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Runs inside the phone's connectGatt: serve the bridge service and accept the link. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(LeBearer.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(LeBearer.TO_BRIDGE,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(LeBearer.FROM_BRIDGE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(LeBearer.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (g == gatt && d.getUuid().equals(LeBearer.CLIENT_CONFIG)) {
                    notifying = Arrays.equals(d.getValue(),
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                                              int status) {
                if (g == gatt && c.getUuid().equals(LeBearer.TO_BRIDGE)) {
                    frameFromPhone(c.getValue().clone());
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
        synchronized (this) {
            fromPhone.reset();
            gatt = newGatt;
            phone = app;
            toPhone = out;
            notifying = false;
        }
        // The bridge accepts every link at once, inside the phone's connectGatt call, and never
        // refuses it or lets it time out; a real connectGatt only starts the connection and can
        // fail or time out before onConnectionStateChange reports the result.
        shadow.notifyConnection(bridge.getAddress());
    }

    private synchronized void frameFromPhone(byte[] frame) {
        if (frame.length < 2 || frame.length > LeBearer.FRAME_SIZE) {
            System.err.println("MeshStandIn: bad frame of " + frame.length + " bytes dropped");
            return;
        }
        fromPhone.write(frame, 1, frame.length - 1);
        if (frame[0] == 0) {
            byte[] packet = fromPhone.toByteArray();
            fromPhone.reset();
            worker.execute(() -> {
                for (Light light : lights) {
                    for (byte[] reply : light.receive(packet)) {
                        sendToPhone(reply);
                    }
                }
            });
        }
    }

    /** Runs on the worker thread only, holding no lock while the phone takes the frames. */
    private void sendToPhone(byte[] packet) {
        BluetoothGatt current;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic out;
        synchronized (this) {
            current = gatt;
            app = phone;
            out = toPhone;
        }
        if (current == null || !notifying || shadowOf(current).isClosed()) {
            return;
        }
        for (int i = 0; i < packet.length; i += LeBearer.FRAME_SIZE - 1) {
            int end = Math.min(packet.length, i + LeBearer.FRAME_SIZE - 1);
            byte[] frame = new byte[end - i + 1];
            frame[0] = (byte) (end < packet.length ? 1 : 0);
            System.arraycopy(packet, i, frame, 1, end - i);
            out.setValue(frame);
            // Each frame reaches the app's callback directly on the bridge worker thread, with no
            // radio link in between, and nothing is lost or reordered; on a device, Android calls
            // BluetoothGattCallback on a binder thread when a notification arrives from the remote
            // side.
            app.onCharacteristicChanged(current, out, frame);
        }
    }

    /** {@code [payload|HMAC(8)|TTL 0xFF]}. */
    private static byte[] overTheAir(byte[] payload, byte[] key) {
        byte[] packet = Arrays.copyOf(payload, payload.length + 9);
        System.arraycopy(hmac(payload, key), 0, packet, payload.length, 8);
        packet[packet.length - 1] = (byte) 0xFF;
        return packet;
    }

    private static byte[] hmac(byte[] data, byte[] key) {
        try {
            return MeshSecurity.calculateHmac(data, key, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * A mesh light: models 1, 19 and 20, four group slots (shared by models 19 and 20), power,
     * colour and attention. State getters are for tests.
     */
    public static final class Light {
        /**
         * The model bitmap, vendor, product, version and firmware numbers below are the same fixed
         * values for every Light, so any two lights give identical answers to these queries.
         */
        private static final long MODELS = (1L << 1) | (1L << 19) | (1L << 20);
        private static final int VID = 0x0A12;
        private static final int PID = 0x0101;
        private static final int VERSION = 0x00010002;
        private static final int FW_MAJOR = 1;
        private static final int FW_MINOR = 2;

        private final BluetoothDevice device;
        private final UUID uuid = UUID.randomUUID();
        private final byte[] uuidWire = new byte[16];
        private final int hash31;
        private final AsymmetricCipherKeyPair keys;
        /** Public keys as exchanged: Y (24 bytes, big-endian) then X. */
        private final byte[] ownKey = new byte[48];
        private final byte[] phoneKey = new byte[48];
        private final byte[] algorithms = new byte[8];
        private final byte[] random = new byte[8];
        private final byte[] encryptedNetKey = new byte[16];
        private byte[] phoneConfirmation;
        private byte[] secret;
        private boolean verified;
        private int keyParts;
        private int offeredId;
        private byte[] netKey;
        private int deviceId;
        private int msn;
        private int sqn;
        private final int[] groups = new int[4];
        private boolean on;
        private boolean attention;
        private boolean outOfRange;
        private int level;
        private int red;
        private int green;
        private int blue;

        private Light(BluetoothDevice device) {
            this.device = device;
            Utils.putField(uuid.getLeastSignificantBits(), uuidWire, 0, 8, true);
            Utils.putField(uuid.getMostSignificantBits(), uuidWire, 8, 8, true);
            hash31 = MeshSecurity.hashUUID(uuidWire, false);
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(P192, RANDOM));
            keys = generator.generateKeyPair();
            ECPoint q = ((ECPublicKeyParameters) keys.getPublic()).getQ();
            System.arraycopy(q.getAffineYCoord().getEncoded(), 0, ownKey, 0, 24);
            System.arraycopy(q.getAffineXCoord().getEncoded(), 0, ownKey, 24, 24);
        }

        /** Out of range, a light neither advertises nor hears or answers the bridge. */
        public synchronized void setInRange(boolean inRange) {
            outOfRange = !inRange;
        }

        public synchronized boolean isAssociated() {
            return netKey != null;
        }

        public synchronized int getDeviceId() {
            return deviceId;
        }

        public UUID getUuid() {
            return uuid;
        }

        /** The 31-bit hash the phone reports in message 100. */
        public int getUuidHash() {
            return hash31;
        }

        public synchronized boolean isOn() {
            return on;
        }

        public synchronized boolean isAttention() {
            return attention;
        }

        /** {level, red, green, blue}, 0-255 each. */
        public synchronized int[] getColour() {
            return new int[]{level, red, green, blue};
        }

        public synchronized int[] getGroups() {
            return groups.clone();
        }

        /** MASP DEVICE_ID: [0] 0x01, [1..16] UUID least significant byte first, [17] MSN. */
        private synchronized byte[] deviceIdAdvert() {
            if (netKey != null || outOfRange) {
                return null;
            }
            byte[] payload = new byte[18];
            payload[0] = MASP.DEVICE_ID.OPCODE;
            System.arraycopy(uuidWire, 0, payload, 1, 16);
            payload[17] = (byte) msn++;
            return overTheAir(payload, MASP_KEY);
        }

        /** A packet the bridge carried from the phone; returns this light's replies. */
        private synchronized List<byte[]> receive(byte[] air) {
            List<byte[]> replies = new ArrayList<>();
            // Any packet too short to hold the 8-byte HMAC and the TTL byte, and every packet
            // while the light is out of range, gets no reply at all, so no error status ever comes
            // back to the phone.
            if (outOfRange || air.length <= 9) {
                return replies;
            }
            byte[] payload = Arrays.copyOf(air, air.length - 9);
            byte[] mac = Arrays.copyOfRange(air, air.length - 9, air.length - 1);
            byte[] reply = null;
            try {
                if (Arrays.equals(mac, hmac(payload, MASP_KEY))) {
                    reply = masp(payload);
                    if (reply != null) {
                        replies.add(overTheAir(reply, MASP_KEY));
                    }
                } else if (netKey != null && Arrays.equals(mac, hmac(payload, netKey))) {
                    reply = mcp(AesCtrMcp.decryptMCP(payload, netKey));
                    if (reply != null) {
                        replies.add(overTheAir(AesCtrMcp.encryptMCP(reply, netKey), netKey));
                    }
                }
            } catch (CryptoFailedException e) {
                throw new IllegalStateException(e);
            }
            return replies;
        }

        /** The device side of every MASP request addressed to this light's hash; null: no reply. */
        private byte[] masp(byte[] p) {
            if (p.length < 6 || Utils.extractIntField(p, 1, 4, true) != hash31) {
                return null;
            }
            switch (p[0]) {
                case MASP.ASSOCIATION_REQUEST.OPCODE:
                    // Only P-192 (bit 0 of the offered list, sent least significant byte first).
                    System.arraycopy(p, 6, algorithms, 0, 8);
                    if ((algorithms[0] & 1) == 0) {
                        return null;
                    }
                    verified = false;
                    secret = null;
                    keyParts = 0;
                    return maspReply(MASP.ASSOCIATION_RESPONSE.OPCODE, 7, new byte[]{1});
                case MASP.PUBLIC_KEY_REQUEST.OPCODE: {
                    int part = p[5];
                    if (part < 0 || part > 5) {
                        return null;
                    }
                    System.arraycopy(p, 6, phoneKey, part * 8, 8);
                    return maspReply(MASP.PUBLIC_KEY_RESPONSE.OPCODE, 15,
                            concat(new byte[]{(byte) part}, Arrays.copyOfRange(ownKey, part * 8,
                                    part * 8 + 8)));
                }
                case MASP.CONFIRM_REQUEST.OPCODE:
                    phoneConfirmation = Arrays.copyOfRange(p, 5, 13);
                    secret = agree();
                    if (secret == null) {
                        return null;
                    }
                    RANDOM.nextBytes(random);
                    return maspReply(MASP.CONFIRM_RESPONSE.OPCODE, 14,
                            hmac(confirmationData(ownKey), random));
                case MASP.RANDOM_REQUEST.OPCODE:
                    if (secret == null || phoneConfirmation == null) {
                        return null;
                    }
                    verified = Arrays.equals(phoneConfirmation,
                            hmac(confirmationData(phoneKey), Arrays.copyOfRange(p, 5, 13)));
                    if (!verified) {
                        secret = null;
                        return null;
                    }
                    return maspReply(MASP.RANDOM_RESPONSE.OPCODE, 14, random);
                case MASP.ID_DISTRIBUTION.OPCODE:
                    if (!verified) {
                        return null;
                    }
                    offeredId = Utils.extractIntField(
                            encrypted(Arrays.copyOfRange(p, 5, 7), "DeviceID"), 0, 2, true);
                    return maspReply(MASP.ID_ACK.OPCODE, 6, new byte[0]);
                case MASP.KEY_DISTRIBUTION.OPCODE: {
                    int part = p[5];
                    if (!verified || part < 0 || part > 1) {
                        return null;
                    }
                    System.arraycopy(p, 6, encryptedNetKey, part * 8, 8);
                    keyParts |= 1 << part;
                    if (keyParts == 3) {
                        netKey = encrypted(encryptedNetKey, "NetworkKey");
                        deviceId = offeredId;
                    }
                    return maspReply(MASP.KEY_ACK.OPCODE, 7, new byte[]{(byte) part});
                }
                default:
                    return null;
            }
        }

        /** [0] opcode, [1..4] hash31 LE, [5..] params, last byte the MSN. */
        private byte[] maspReply(byte opcode, int length, byte[] params) {
            byte[] r = new byte[length];
            r[0] = opcode;
            Utils.putField(hash31, r, 1, 4, true);
            System.arraycopy(params, 0, r, 5, params.length);
            r[length - 1] = (byte) msn++;
            return r;
        }

        /** Algorithm list as offered, selected algorithm 1, auth not used, key, auth code 0. */
        private byte[] confirmationData(byte[] publicKey) {
            return concat(algorithms, new byte[]{1, 0}, publicKey, new byte[8]);
        }

        private byte[] agree() {
            try {
                ECPoint point = P192.getCurve().validatePoint(
                        new BigInteger(1, Arrays.copyOfRange(phoneKey, 24, 48)),
                        new BigInteger(1, Arrays.copyOfRange(phoneKey, 0, 24)));
                ECDHBasicAgreement agreement = new ECDHBasicAgreement();
                agreement.init(keys.getPrivate());
                return BigIntegers.asUnsignedByteArray(24,
                        agreement.calculateAgreement(new ECPublicKeyParameters(point, P192)));
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** MeshSecurity.generateEncrypted is a keystream XOR, so it also decrypts. */
        private byte[] encrypted(byte[] data, String label) {
            try {
                return MeshSecurity.generateEncrypted(data, secret, label);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Answers a decrypted MCP request (layouts in the *ModelApi classes); null: no reply. */
        private byte[] mcp(byte[] p) {
            if (p.length < 8) {
                return null;
            }
            int src = Utils.extractIntField(p, 3, 2, true);
            int dst = Utils.extractIntField(p, 5, 2, true);
            if (dst != deviceId && dst != MCP.BROADCAST_ADDR
                    && (dst >= MCP.DEVICE_ADDR_BASE || !isInGroup(dst))) {
                return null;
            }
            int opcode = p[7] & 0xff;
            if ((opcode & 0x80) != 0 && p.length > 8) {
                opcode = opcode << 8 | p[8] & 0xff;
            }
            switch (opcode) {
                case 0x0B:
                    // Only the MODEL_LOW and VID_PID_VERSION kinds of device information are
                    // answered here; any other kind gives no reply.
                    if (p[8] == ConfigModelApi.DeviceInfo.MODEL_LOW.ordinal()) {
                        return mcpReply(src, 17, 0x0C, p[8], MODELS, 8);
                    } else if (p[8] == ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
                        byte[] r = mcpReply(src, 17, 0x0C, p[8], VID, 2);
                        Utils.putField(PID, r, 11, 2, true);
                        Utils.putField(VERSION, r, 13, 4, true);
                        return r;
                    }
                    return null;
                case 0x04:
                    netKey = null;
                    deviceId = 0;
                    verified = false;
                    Arrays.fill(groups, 0);
                    return null;
                case 0x0D:
                    return mcpReply(src, 10, 0x0E, p[8], hasGroups(p[8]) ? groups.length : 0, 1);
                case 0x10: {
                    int index = p[9] & 0xff;
                    boolean valid = hasGroups(p[8]) && index < groups.length;
                    if (valid) {
                        groups[index] = Utils.extractIntField(p, 11, 2, true);
                    }
                    byte[] r = mcpReply(src, 13, 0x11, p[8], index, 1);
                    r[10] = p[10];
                    Utils.putField(valid ? groups[index] : 0, r, 11, 2, true);
                    return r;
                }
                case 0x78: {
                    // The firmware version reply is built from the fixed FW_MAJOR and FW_MINOR
                    // values and does not depend on anything in the request.
                    byte[] r = mcpReply(src, 12, 0x79, -1, 0, 0);
                    Utils.putField(FW_MAJOR, r, 8, 2, true);
                    Utils.putField(FW_MINOR, r, 10, 2, true);
                    return r;
                }
                case 0x8901:
                case 0x8902:
                    on = p[9] != 0;
                    return opcode == 0x8902 ? mcpReply(src, 10, 0x8905, -1, on ? 1 : 0, 1)
                            : null;
                case 0x8A01:
                case 0x8A02: {
                    level = p[9] & 0xff;
                    red = p[10] & 0xff;
                    green = p[11] & 0xff;
                    blue = p[12] & 0xff;
                    if (opcode == 0x8A01) {
                        return null;
                    }
                    byte[] r = mcpReply(src, 17, 0x8A08, -1, on ? 1 : 0, 1);
                    r[10] = (byte) level;
                    r[11] = (byte) red;
                    r[12] = (byte) green;
                    r[13] = (byte) blue;
                    return r;
                }
                case 0x8400:
                    attention = p[9] != 0;
                    return null;
                default:
                    return null;
            }
        }

        private boolean hasGroups(int model) {
            return model == 19 || model == 20;
        }

        private boolean isInGroup(int group) {
            for (int g : groups) {
                if (g == group) {
                    return true;
                }
            }
            return false;
        }

        /**
         * [0..2] SQN, [3..4] this light, [5..6] dst, [7] opcode (two bytes if above 0xFF); then,
         * unless {@code first} is -1, one byte {@code first}; then {@code value} in
         * {@code valueLength} bytes LE.
         */
        private byte[] mcpReply(int dst, int length, int opcode, int first, long value,
                                int valueLength) {
            byte[] r = new byte[length];
            Utils.putField(++sqn & 0xffffff, r, 0, 3, true);
            Utils.putField(deviceId, r, 3, 2, true);
            Utils.putField(dst, r, 5, 2, true);
            int i = 7;
            if (opcode > 0xff) {
                r[i++] = (byte) (opcode >> 8);
            }
            r[i++] = (byte) opcode;
            if (first != -1) {
                r[i++] = (byte) first;
            }
            Utils.putField(value, r, i, valueLength, true);
            return r;
        }
    }
}
