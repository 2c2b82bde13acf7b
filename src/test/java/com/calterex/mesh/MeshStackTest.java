/*
 * Tests the mesh stack with the test acting as its client. A main-looper Handler collects every
 * message the layers send, and MTL is started before each test. Helpers build packets as they
 * appear over the air (payload, 8-byte MAC, TTL byte) and feed them to MTL as MCP. The tests cover
 * Packet field byte order, an MCP request and its replies through a GATT bridge built with
 * Robolectric shadows, and a MASP association played from the device's side. The layers are static
 * singletons shared between tests, so packets queued by an earlier test can still go out.
 */
package com.calterex.mesh;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the mesh stack: field byte order, MCP through MTL, MASP confirmation, per-device queueing. */
@RunWith(RobolectricTestRunner.class)
public class MeshStackTest {
    /**
     * Copies of the messages the client handler gets, in arrival order. Message.obtain(m) copies
     * each one because the looper recycles a message after dispatching it.
     */
    private final List<Message> got = new ArrayList<>();
    private final Random random = new Random();

    /** This test is the stack's client; MTL runs so that sends do not block on a full queue. */
    @Before
    public void client() {
        // The callback returns got.add's result, true, so each message counts as handled. The same
        // handler serves the upper layers and the LE bearer.
        Handler handler = new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));
        UpperProtocolLayer.setClientHandler(handler);
        LeBearer.getInstance().setHandler(handler);
        MTL.getInstance().start();
    }

    private List<Integer> received() {
        idle();
        // idle() runs the main looper first so posted messages arrive. Codes 0 and 217 are then
        // dropped and the rest kept in order, so comparing with a list like [207, 210] also checks
        // the order.
        return got.stream().map(m -> m.what).filter(w -> w != 0 && w != 217).collect(Collectors.toList());
    }

    private Bundle last() {
        return got.get(got.size() - 1).getData();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Over the air: payload, its 8-byte MAC under the named key, TTL. */
    private static byte[] air(byte[] payload, String key) {
        // Example: an 8-byte payload becomes 17 bytes, namely the payload, its 8-byte MAC under
        // the named key, then 0xFF as TTL.
        return concat(payload, MeshSecurity.calcPacketHmac(key, payload), new byte[]{(byte) 0xFF});
    }

    private static void feed(byte[] air) {
        MTL.getInstance().processPacket(new Packet(Packet.ProtocolId.MCP, air, 0));
    }

    /** An MCP reply from device {@code dev} to the phone, encrypted under the network key. */
    private static byte[] reply(int dev, int sqn, int... body) throws CryptoFailedException {
        byte[] p = new byte[7 + body.length];
        // Plain header, each field least significant byte first: sequence number in bytes 0..2,
        // source device in 3..4, destination (the phone's LOCAL_ADDR) in 5..6. The body starts at
        // byte 7.
        Utils.putField(sqn, p, 0, 3, true);
        Utils.putField(dev, p, 3, 2, true);
        Utils.putField(MCP.LOCAL_ADDR, p, 5, 2, true);
        for (int i = 0; i < body.length; i++) {
            p[7 + i] = (byte) body[i];
        }
        // The payload is encrypted with the NETKEY key first, and the MAC is then taken over the
        // encrypted bytes.
        return air(AesCtrMcp.encryptMCP(p, MeshSecurity.getHmacKey("NETKEY")), "NETKEY");
    }

    /** The MCP payload of a one-frame packet, decrypted. */
    private static byte[] plain(byte[] frame) {
        try {
            // Byte 0 of a frame is the last-frame flag and bytes 1..8 are the payload, so this
            // fits only one-frame packets with an 8-byte payload. A decryption failure fails the
            // test.
            return AesCtrMcp.decryptMCP(Arrays.copyOfRange(frame, 1, 9), MeshSecurity.getHmacKey("NETKEY"));
        } catch (CryptoFailedException e) {
            throw new AssertionError(e);
        }
    }

    /** A MASP reply from the device with this hash: opcode, hash LE, params, MSN. */
    private static void masp(int opcode, int hash, byte... params) {
        // Example: opcode 3 with one param byte 1 gives 7 bytes: 03, the 4 hash bytes least
        // significant first, 01, and a 0 MSN byte.
        byte[] p = concat(new byte[]{(byte) opcode, 0, 0, 0, 0}, params, new byte[1]);
        Utils.putField(hash, p, 1, 4, true);
        feed(air(p, "MASPKEY"));
    }

    @Test
    public void fieldsReverseMeansLeastSignificantByteFirstAndReadsAreUnsigned() {
        Packet p = new Packet(Packet.ProtocolId.MCP, 9);
        // Trace: with reverse=true, 0xF1A2B3 is written as B3 A2 F1. With reverse=false, 0xC4D5 is
        // written as C4 D5. The array {1,2,3} reversed lands as 3 2 1 in bytes 5..7.
        p.putField(0xF1A2B3, 0, 3, true);
        p.putField(0xC4D5, 3, 2, false);
        p.putField(new byte[]{1, 2, 3}, 0, 5, 3, true);
        p.putField((byte) 0xFE, 8);
        assertArrayEquals(new byte[]{(byte) 0xB3, (byte) 0xA2, (byte) 0xF1, (byte) 0xC4, (byte) 0xD5, 3, 2, 1, (byte) 0xFE},
                p.getRawData());
        assertEquals(0xF1A2B3, p.getIntField(0, 3, true));
        // The same bytes read without reversing give 0xB3A2F1. The 5-byte read below needs a long,
        // since 0xB3A2F1C4D5 is wider than 32 bits.
        assertEquals(0xB3A2F1, p.getIntField(0, 3, false));
        assertEquals(0xD5C4, p.getIntField(3, 2, true));
        assertEquals(0xB3A2F1C4D5L, p.getLongField(0, 5, false));
        // 0xFE reads as 254, not -2, because integer reads do not sign-extend.
        assertEquals(0xFE, p.getIntField(8, 1, true));
        assertArrayEquals(new byte[]{1, 2, 3}, p.getArrayField(5, 3, true));
    }

    @Test
    public void mcpGoesOutEncryptedAndMacdRepliesAreCheckedAndQueuedRequestsGetTheirOwnReply() throws Exception {
        BluetoothDevice bridge = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:0B:0C:0D:0E:0F");
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        // Each GATT connection to the bridge address gets a service with TO_BRIDGE (property 8,
        // write) and FROM_BRIDGE (property 16, notify, with its client config descriptor). This
        // lets the bearer discover the service and enable notifications.
        shadowOf(bridge).setGattConnectionInterceptor(g -> {
            BluetoothGattService service = new BluetoothGattService(LeBearer.SERVICE, 0);
            BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(LeBearer.FROM_BRIDGE, 16, 0);
            out.addDescriptor(new BluetoothGattDescriptor(LeBearer.CLIENT_CONFIG, 0));
            service.addCharacteristic(new BluetoothGattCharacteristic(LeBearer.TO_BRIDGE, 8, 0));
            service.addCharacteristic(out);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(out);
            BluetoothGattCallback phone = shadowOf(g).getGattCallback();
            // Wraps the phone's callback to record each written frame. The value is cloned so that
            // later writes to the characteristic leave recorded frames as they were.
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    phone.onConnectionStateChange(g, status, state);
                }

                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    phone.onServicesDiscovered(g, status);
                }

                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    phone.onDescriptorWrite(g, d, status);
                }

                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    frames.add(c.getValue().clone());
                    phone.onCharacteristicWrite(g, c, status);
                }
            });
            shadowOf(g).notifyConnection(bridge.getAddress());
        });
        LeBearer.getInstance().connect(app(), bridge);
        // A device address from 0xC000 to 0xEFFF, new on each run.
        int dev = 0xC000 + random.nextInt(0x3000);
        FirmwareModelApi.getVersionInfo(dev);
        // Packets still queued by earlier tests may go out too: find the request, one frame [last=0][payload 8|MAC 8|TTL].
        byte[][] request = new byte[1][];
        // A frame is 18 bytes: flag 1, payload 8, MAC 8, TTL 1. The wanted frame has dev as
        // destination in plain bytes 5..6. The list is copied before streaming because the GATT
        // callback can add to it meanwhile.
        waitFor(() -> (request[0] = new ArrayList<>(frames).stream().filter(f -> f.length == 18
                && Utils.extractIntField(plain(f), 5, 2, true) == dev).findFirst().orElse(null)) != null, 3000);
        byte[] frame = request[0];
        assertEquals(0, frame[0]);
        byte[] sent = Arrays.copyOfRange(frame, 1, 9);
        assertArrayEquals(MeshSecurity.calcPacketHmac("NETKEY", sent), Arrays.copyOfRange(frame, 9, 17));
        assertEquals((byte) 0xFF, frame[17]);
        // Bytes 3..4 match LOCAL_ADDR before decryption, so the source field goes in clear. The
        // check after the opcode shows bytes 5..7 do not.
        assertEquals(MCP.LOCAL_ADDR, Utils.extractIntField(sent, 3, 2, true));
        byte[] plain = plain(frame);
        assertEquals(0x78, plain[7]);
        assertFalse(Arrays.equals(Arrays.copyOfRange(sent, 5, 8), Arrays.copyOfRange(plain, 5, 8)));

        // Trace: body 0x79, 3, 1, 2, 0 gives FWVERMAJ from bytes 3, 1 read least significant
        // first, 0x0103. FWVERMIN comes from 2, 0, which is 2.
        byte[] first = reply(dev, 10, 0x79, 3, 1, 2, 0);
        feed(first);
        assertEquals(List.of(207), received());
        assertEquals(dev, last().getInt("DEVICEID"));
        assertEquals(0x0103, last().getInt("FWVERMAJ"));
        assertEquals(2, last().getInt("FWVERMIN"));

        got.clear();
        FirmwareModelApi.getVersionInfo(dev);
        ConfigModelApi.getInfo(dev, ConfigModelApi.DeviceInfo.VID_PID_VERSION);
        // Five replies follow, none of which may produce a message: the first reply again, a new
        // one reusing sequence 10, one whose sequence jumps to 11 + MAX_SQN_INCREMENT, one with
        // its last MAC byte (the byte before the TTL) flipped, and the info reply while the
        // version request queued before it is still unanswered.
        feed(first);
        feed(reply(dev, 10, 0x79, 9, 0, 9, 0));
        feed(reply(dev, 11 + MCP.MAX_SQN_INCREMENT, 0x79, 9, 0, 9, 0));
        byte[] forged = reply(dev, 11, 0x79, 9, 0, 9, 0);
        forged[forged.length - 2] ^= 1;
        feed(forged);
        feed(reply(dev, 11, 0x0C, 1, 0x12, 0x0A, 1, 1, 2, 0, 1, 0));
        assertEquals(List.of(), received());
        // Answering the version request with sequence 12 lets the info reply at 13 be taken. The
        // result is one message for each request, in request order.
        feed(reply(dev, 12, 0x79, 5, 0, 6, 0));
        feed(reply(dev, 13, 0x0C, 1, 0x12, 0x0A, 1, 1, 2, 0, 1, 0));
        assertEquals(List.of(207, 210), received());
        assertEquals(5, got.get(got.size() - 2).getData().getInt("FWVERMAJ"));
        // The body's bytes 0x12, 0x0A come back as 0x0A, 0x12.
        assertArrayEquals(new byte[]{0x0A, 0x12}, last().getByteArray("VIDINFORMATION"));
    }

    /** Plays the device's side of an association; the confirmation is right only when {@code honest}. */
    private List<Integer> associate(int hash, boolean honest) throws Exception {
        got.clear();
        MASP.getInstance().associateDevice(hash, 0);
        // The device's public key is the phone's own Y then X. It is sent as six 8-byte parts
        // covering bytes 0..47, each part prefixed with its index.
        byte[] key = concat(MeshSecurity.getDhkPublicY(), MeshSecurity.getDhkPublicX());
        masp(3, hash, (byte) 1);
        for (int part = 0; part < 6; part++) {
            masp(5, hash, concat(new byte[]{(byte) part}, Arrays.copyOfRange(key, part * 8, part * 8 + 8)));
        }
        byte[] rand = new byte[8];
        random.nextBytes(rand);
        // The confirmation data is ten fixed bytes, the key, and eight zero bytes. The honest
        // device MACs it with the random value as key and an 8-byte result; the other sends eight
        // zero bytes instead.
        byte[] data = concat(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 1, 0}, key, new byte[8]);
        masp(7, hash, honest ? MeshSecurity.calculateHmac(data, rand, 8) : new byte[8]);
        // The random value follows the confirmation, so the phone can check the confirmation only
        // once both have arrived.
        masp(9, hash, rand);
        if (honest) {
            // These steps are played only for the right confirmation, since the failed run ends
            // with its failure message before them.
            masp(0x0B, hash);
            masp(0x0D, hash, (byte) 0);
            masp(0x0D, hash, (byte) 1);
        }
        return received();
    }

    @Test
    public void maspAssociationFailsOnAWrongConfirmationAndCompletesOnTheRightOne() throws Exception {
        // Masked to 31 bits, so the hash is non-negative and comparable with the UUIDHASH31 value
        // read back.
        int hash = random.nextInt() & 0x7fffffff;
        assertEquals(List.of(201), associate(hash, false));
        // The failure message names 101, the same code a completed association yields below.
        assertEquals(101, last().getInt("EXPECTEDMESSAGE"));
        // Flipping the lowest bit gives the second association a different device hash.
        hash ^= 1;
        assertEquals(List.of(101), associate(hash, true));
        assertEquals(hash, last().getInt("UUIDHASH31"));
        // A completed association hands out a nonzero device id.
        assertNotEquals(0, last().getInt("DEVICEID"));
    }
}
