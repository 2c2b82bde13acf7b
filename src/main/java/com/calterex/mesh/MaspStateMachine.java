/*
 * Runs one device-association exchange as a chain of request/response states. Each state has one
 * action registered for one response opcode, and getEvent supplies the opcode as the event. Each
 * action stores what it reads in shared fields, sets the next state and returns the next outbound
 * packet, or null if nothing is to be sent. The path runs from an association response, through
 * eight-byte public key parts and a shared secret, to the confirm and random checks, the encrypted
 * device ID, and a network key sent in two parts. Results, failures and progress go to the client
 * handler as messages 100, 101, 102 and 217.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Responses must arrive in the order the states expect, because later actions read fields written
 * by earlier ones (hash, key halves, shared secret, random).
 */
final class MaspStateMachine extends StateMachine {
    private static final String TAG = "Mesh:MaspStateMachine";

    /**
     * Length of the local nonce that goes into the confirmation HMAC and is revealed later in the
     * random request.
     */
    private static final byte RANDOM_SIZE = 8;
    private static final byte AUTH_SIZE = 8;
    /**
     * P-192 keys travel as 6 parts of 8 bytes, which is the 48 bytes held in mLocalPubKey192.
     */
    private static final byte P192_PARTS = 6;
    private static final byte P256_PARTS = 8;
    /**
     * The encrypted network key is sent as two 8-byte parts, read from offsets 0 and 8.
     */
    private static final int NETWORK_KEY_PARTS = 2;
    /**
     * Divisor for progress percentages; the progress steps reported here run from 1 up to 11.
     */
    private final int NUM_ASSOTIATION_STATES = 12;

    /**
     * The states are numbered 2 to 8, and STATE_IDLE is passed to the superclass as the starting
     * state.
     */
    static final int STATE_IDLE = 2;
    static final int STATE_ASSOC_REQUEST_SENT = 3;
    static final int STATE_PUB_KEY_REQUEST_SENT = 4;
    static final int STATE_CONFIRM_REQUEST_SENT = 5;
    static final int STATE_RANDOM_REQUEST_SENT = 6;
    static final int STATE_ID_DIST_SENT = 7;
    static final int STATE_KEY_DISTRIBUTE_SENT = 8;

    /**
     * Four hash bytes kept as received and echoed into bytes 1-4 of every outgoing request.
     */
    private byte[] mRemoteUuidHash31 = null;
    /**
     * Layout: Y coordinate in bytes 0-23, X coordinate in bytes 24-47; it is sent in 8-byte
     * slices.
     */
    private byte[] mLocalPubKey192 = new byte[48];
    private int mLocalPubKeyOffset = 0;
    /**
     * Remote parts 0-2 fill the Y half and parts 3-5 fill the X half.
     */
    private byte[] mRemotePubKey192X = new byte[24];
    private byte[] mRemotePubKey192Y = new byte[24];
    private byte[] mSharedSecret;
    /**
     * Count of remote key bytes stored so far; divided by 8 it gives the part number expected
     * next.
     */
    private int mRemotePubKeyIndex = 0;
    private byte mNumPubKeyParts = 0;
    /**
     * Part number of the next outbound key packet, shared by public key and network key sending
     * and reset before each sequence.
     */
    private byte mPartOf = 0;
    private byte mSelectedAlgorithm;

    private byte[] mLocalRandom = new byte[RANDOM_SIZE];
    /**
     * Zero here means no auth code, and then the auth-usage byte in the confirmation input is 0.
     */
    private long mAuthCode = 0;
    private byte[] mLocalConfirmation;
    private byte[] mRemoteConfirmation;
    private byte[] mEncryptedDeviceId;
    private int mDeviceId;
    private byte[] mEncryptedNetworkKey;
    /**
     * Chooses the shorter confirmation input (key plus auth code only) when the remote advertised
     * algorithm value 0.
     */
    private boolean mRC1Association = false;

    private final static SecureRandom randomGenerator = new SecureRandom();

    private final StateAction mDeviceIdReceivedAction = new DeviceIdReceivedAction();
    private final StateAction mAssociationRspAction = new AssociationRspAction();
    private final StateAction mPubKeyRspAction = new PubKeyRspAction();
    private final StateAction mConfirmRspAction = new ConfirmRspAction();
    private final StateAction mRandomRspAction = new RandomRspAction();
    private final StateAction mIdAckAction = new IdAckAction();
    private final StateAction mKeyAckAction = new KeyAckAction();

    /**
     * The byte at the opcode offset selects which registered action handles the packet.
     */
    @Override
    protected int getEvent(final Packet packet) {
        // Event type is first byte.
        return packet.getByteField(MASP.HEADER.OFFSET_OPCODE);
    }

    /**
     * Each state accepts one response opcode. The actions, not this table, set the next state.
     */
    MaspStateMachine(final int id, final Handler handler) {
        super(STATE_IDLE, id, handler);

        newTransactionState(STATE_IDLE,
                "MASP:IDLE").
                addActionForEvent(
                        MASP.DEVICE_ID.OPCODE,
                        mDeviceIdReceivedAction);
        newTransactionState(
                STATE_ASSOC_REQUEST_SENT,
                "MASP:STATE_ASSOC_REQUEST_SENT").
                addActionForEvent(
                        MASP.ASSOCIATION_RESPONSE.OPCODE,
                        mAssociationRspAction);
        newTransactionState(
                STATE_PUB_KEY_REQUEST_SENT,
                "MASP:STATE_PUB_KEY_REQUEST_SENT").
                addActionForEvent(
                        MASP.PUBLIC_KEY_RESPONSE.OPCODE,
                        mPubKeyRspAction);
        newTransactionState(
                STATE_CONFIRM_REQUEST_SENT,
                "MASP:STATE_CONFIRM_REQUEST_SENT").
                addActionForEvent(
                        MASP.CONFIRM_RESPONSE.OPCODE,
                        mConfirmRspAction);
        newTransactionState(
                STATE_RANDOM_REQUEST_SENT,
                "MASP:STATE_RANDOM_REQUEST_SENT").
                addActionForEvent(
                        MASP.RANDOM_RESPONSE.OPCODE,
                        mRandomRspAction);
        newTransactionState(
                STATE_ID_DIST_SENT,
                "MASP:WAIT_ID_DIST_ACK").
                addActionForEvent(
                        MASP.ID_ACK.OPCODE,
                        mIdAckAction);
        newTransactionState(
                STATE_KEY_DISTRIBUTE_SENT,
                "MASP:STATE_KEY_DISTRIBUTE_SENT").
                addActionForEvent(
                        MASP.KEY_ACK.OPCODE,
                        mKeyAckAction);
    }

    /**
     * Reads the 16-byte UUID in both byte orders: the little-endian copy is hashed, and the
     * MSB-first copy is split into two 8-byte halves to build a java.util.UUID. It ends the
     * transaction, posts message 100 with UUID, hash and RSSI, and returns null, so no reply goes
     * out.
     */
    private class DeviceIdReceivedAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            final byte[] uuid = packet.getArrayField(1, 16, false);
            final byte[] uuidMsbFirst = packet.getArrayField(1, 16, true);
            final int uuidHash31 = MeshSecurity.hashUUID(uuid, false);
            final long msb = Utils.extractLongField(uuidMsbFirst, 0, 8, false);
            final long lsb = Utils.extractLongField(uuidMsbFirst, 8, 8, false);
            final UUID serviceUUID = new UUID(msb,lsb);
            final ParcelUuid service = new ParcelUuid(serviceUUID);
            transactionComplete();

            final Bundle resultData = new Bundle();
            final Message msg = Message.obtain(getClientHandler(),
                    100);

            resultData.putParcelable("UUID", service);
            resultData.putInt("UUIDHASH31", uuidHash31);
            resultData.putInt("RSSI", packet.getRssi());

            msg.setData(resultData);
            msg.sendToTarget();

            return null;
        }
    }

    private class AssociationRspAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            notifyAssociationProgress(1, "Got association response");
            // The raw bytes are kept for echoing, and the same bytes read as an int below key the
            // auth-code lookup.
            mRemoteUuidHash31 = packet.getArrayField(1, 4, false);
            int hash31 = packet.getIntField(1, 4, true);
            mAuthCode = MASP.getInstance().getAuthCode(hash31);

            final byte supportedAlgs = packet.getByteField(5);

            // Value 3 asks for P-256, which this machine does not carry out, so it cancels. Values
            // 0 and 1 select P-192, and anything else cancels.
            if (supportedAlgs == 3) {
                mNumPubKeyParts = P256_PARTS;
                mSelectedAlgorithm = 3;
                // TODO: Support 256-bit public keys.
                cancelAssociation();
                return null;
            } else if (supportedAlgs == 1 ||
                    supportedAlgs == 0) {
                mSelectedAlgorithm = 1;
                mNumPubKeyParts = P192_PARTS;
                // Value 0 marks an RC-1 association; P-192 is selected for it.
                if (supportedAlgs == 0) {
                    mRC1Association = true;
                } else {
                    mRC1Association = false;
                }
            } else {
                cancelAssociation();
                return null;
            }

            // Copies the local key as Y then X, matching the Y-then-X order used for the remote
            // key.
            System.arraycopy(MeshSecurity.getDhkPublicY(), 0,
                    mLocalPubKey192, 0,
                    24);
            System.arraycopy(MeshSecurity.getDhkPublicX(), 0,
                    mLocalPubKey192, 24,
                    24);

            // Resets all part counters so the first packet carries part 0 and bytes 0-7.
            mPartOf = 0;
            mLocalPubKeyOffset = 0;
            mRemotePubKeyIndex = 0;
            setState(STATE_PUB_KEY_REQUEST_SENT);
            return makePubKeyPacket();
        }
    }

    private class PubKeyRspAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            final byte keyPart = packet.getByteField(5);
            // Drops parts that do not match the next expected number; for example, after two parts
            // the index is 16, so only part 2 is accepted.
            if (keyPart != (byte) (mRemotePubKeyIndex/8)) {
                return null;
            }
            // Index 0, 8 and 16 write into Y at those offsets; index 24, 32 and 40 write into X at
            // 0, 8 and 16.
            if (mRemotePubKeyIndex < 24) {
                packet.copyRawData(6, mRemotePubKey192Y,
                        mRemotePubKeyIndex, 8);
            } else {
                packet.copyRawData(6, mRemotePubKey192X,
                        mRemotePubKeyIndex-24, 8);
            }
            mRemotePubKeyIndex += 8;

            // Example: part 0 reports progress 2, which becomes 2*100/12 = 16 percent.
            notifyAssociationProgress(1+keyPart+1, "Public key response received (" +
                    (1 + keyPart) + "/" + mNumPubKeyParts + ")");

            // Have we received the full remote key?
            if (keyPart != mNumPubKeyParts-1) {
                // Each accepted remote part triggers the next local part, so both keys are
                // exchanged in lockstep until remote part 5.
                setState(STATE_PUB_KEY_REQUEST_SENT);
                return makePubKeyPacket();
            }

            // Without a shared secret nothing below can be encrypted, so the association is
            // cancelled.
            mSharedSecret = MeshSecurity.generateDhSecret(mRemotePubKey192X, mRemotePubKey192Y);
            if (mSharedSecret == null) {
                cancelAssociation();
                return null;
            } else {
                // Generate the simple encrypted device ID.
                mDeviceId = MCP.getInstance().getNextDeviceId();
                // The device ID is packed low byte first; for example, 0x1234 becomes {0x34,
                // 0x12}.
                byte[] plainDeviceId = new byte[2];
                plainDeviceId[1] = (byte) ((mDeviceId >> 8) & 0xFF);
                plainDeviceId[0] = (byte) (mDeviceId & 0xFF);
                try {
                    mEncryptedDeviceId = MeshSecurity.generateEncrypted(plainDeviceId, mSharedSecret, "DeviceID");
                } catch (InvalidKeyException ikex) {
                    Log.e(TAG, "Invalid key when generating encrypted device id.");
                    cancelAssociation();
                    return null;
                }
                try {
                    mEncryptedNetworkKey = MeshSecurity.generateEncrypted(MeshSecurity.getHmacKey("NETKEY"),
                            mSharedSecret, "NetworkKey");
                } catch (InvalidKeyException ikex) {
                    Log.e(TAG, "Invalid key when generating encrypted network key.");
                    cancelAssociation();
                    return null;
                }

                // Generate the local confirmation value.
                randomGenerator.nextBytes(mLocalRandom);
                // RC-1 input is 48 + 8 = 56 bytes. Otherwise it is the algorithm list, two flag
                // bytes, 48 key bytes and 8 auth bytes.
                byte[] confirmationData;
                if (mRC1Association) {
                    // F_auth(Pq || authCode)
                    confirmationData = new byte[mLocalPubKey192.length + AUTH_SIZE];
                    // Pq
                    Utils.putArrayField(mLocalPubKey192, 0,
                            confirmationData, 0, mLocalPubKey192.length,
                            false);
                    // authCode
                    Utils.putField(mAuthCode, confirmationData,
                            mLocalPubKey192.length, AUTH_SIZE, true);
                } else {
                    // F_auth(Alg_list || selected_alg || auth_rqd[1] || Pq || authCode)
                    confirmationData = new byte[
                                               MASP.SUPPORTED_ALGORITHMS.length +
                                               1 +  // selected_alg
                                               1 +  // auth code usage
                                               mLocalPubKey192.length +  // Pq
                                               AUTH_SIZE]; // authCode
                    // Algs
                    int confirmationIndex = 0;
                    Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0,
                            confirmationData, confirmationIndex,
                            MASP.SUPPORTED_ALGORITHMS.length,
                            true);
                    confirmationIndex += MASP.SUPPORTED_ALGORITHMS.length;
                    // Selected algorithm
                    confirmationData[confirmationIndex] = mSelectedAlgorithm;
                    confirmationIndex++;
                    // Auth code usage
                    if (mAuthCode == 0) {
                        // The auth-usage flag tells whether a nonzero auth code is part of the
                        // input.
                        confirmationData[confirmationIndex] = 0x00;
                    } else {
                        confirmationData[confirmationIndex] = 0x01;
                    }
                    confirmationIndex++;
                    // Pq
                    Utils.putArrayField(mLocalPubKey192, 0,
                            confirmationData, confirmationIndex,
                            mLocalPubKey192.length,
                            false);
                    confirmationIndex += mLocalPubKey192.length;
                    // authCode
                    Utils.putField(mAuthCode, confirmationData,
                            confirmationIndex, AUTH_SIZE, true);
                }
                try {
                    // The HMAC binds the local key and auth code to the fresh random, which stays
                    // unsent until the remote confirmation arrives.
                    mLocalConfirmation = MeshSecurity.calculateHmac(confirmationData, mLocalRandom, AUTH_SIZE);
                } catch (InvalidKeyException ikex) {
                    Log.e(TAG, "Invalid key when generating local confirmation value.");
                    cancelAssociation();
                    return null;
                }

                // Send the confirm request.
                final Packet confirm = new Packet(Packet.ProtocolId.MASP, MASP.CONFIRM_REQUEST.LENGTH);

                // Layout: opcode, hash in bytes 1-4, confirmation in 5-12, and byte 13 zeroed;
                // byte 13 is the byte bumped on resend.
                confirm.putField(MASP.CONFIRM_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);// protocol_event
                confirm.putField(mRemoteUuidHash31, 0,1,4,false); // remote_uuidhash_31
                confirm.putField((byte) 0, 13); // start_secret_delay
                // confirm_val
                confirm.putField(mLocalConfirmation, 0, 5,
                        AUTH_SIZE, false);

                // The remote's confirmation is awaited before the local random is revealed.
                setState(STATE_CONFIRM_REQUEST_SENT);
                return confirm;
            }
        }
    }

    /**
     * The remote confirmation is stored but can only be checked after its random arrives. The
     * local random is sent in bytes 5-12, with byte 13 as the resend counter.
     */
    private class ConfirmRspAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            notifyAssociationProgress(8, "Got confirm rsp");
            mRemoteConfirmation = packet.getArrayField(5, AUTH_SIZE, false);

            // Send the random request.
            final Packet random = new Packet(Packet.ProtocolId.MASP, MASP.RANDOM_REQUEST.LENGTH);

            random.putField(
                    MASP.RANDOM_REQUEST.OPCODE,
                    MASP.HEADER.OFFSET_OPCODE);// protocol_event
            random.putField(mRemoteUuidHash31, 0,1,4,false); // remote_uuidhash_31
            // random_val
            random.putField(mLocalRandom, 0,5,RANDOM_SIZE,false);
            random.putField((byte) 0, 13); // start_secret_delay

            setState(STATE_RANDOM_REQUEST_SENT);
            return random;
        }
    }

    /**
     * Rebuilds the input the remote should have used, with its key as Y then X, and runs the HMAC
     * with the received random. A mismatch cancels the association before any device ID is sent.
     */
    private class RandomRspAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            // Calculate the expected remote confirmation value and compare with what we have.
            byte[] confirmationData;
            if (mRC1Association) {
                // F_auth(Pr || authCode)
                confirmationData = new byte[mRemotePubKey192X.length +
                        mRemotePubKey192Y.length +
                        AUTH_SIZE];
                // Pr
                Utils.putArrayField(mRemotePubKey192Y, 0,
                        confirmationData, 0, mRemotePubKey192Y.length,
                        false);
                // In the RC-1 case X follows Y at offset 24, and the auth code then sits at offset
                // 48 of the 56 bytes.
                Utils.putArrayField(mRemotePubKey192X, 0,
                        confirmationData, mRemotePubKey192Y.length, mRemotePubKey192X.length,
                        false);
                // authCode
                Utils.putField(mAuthCode, confirmationData,
                        confirmationData.length - AUTH_SIZE, AUTH_SIZE, true);
            } else {
                // F_auth(Alg_list || selected_alg || auth_rqd[1] || Pr || authCode)
                confirmationData = new byte[
                    MASP.SUPPORTED_ALGORITHMS.length +
                    1 +  // selected_alg
                    1 +  // auth code usage
                    mRemotePubKey192X.length +  // Pr x
                    mRemotePubKey192Y.length +  // Pr y
                    AUTH_SIZE]; // authCode
                // Algs
                int confirmationIndex = 0;
                Utils.putArrayField(MASP.SUPPORTED_ALGORITHMS, 0,
                        confirmationData, confirmationIndex,
                        MASP.SUPPORTED_ALGORITHMS.length,
                        true);
                confirmationIndex += MASP.SUPPORTED_ALGORITHMS.length;
                // Selected algorithm
                confirmationData[confirmationIndex] = mSelectedAlgorithm;
                confirmationIndex++;
                // Auth code usage
                if (mAuthCode == 0) {
                    confirmationData[confirmationIndex] = 0x00;
                } else {
                    confirmationData[confirmationIndex] = 0x01;
                }
                confirmationIndex++;
                // Pr
                Utils.putArrayField(mRemotePubKey192Y, 0,
                        confirmationData, confirmationIndex, mRemotePubKey192Y.length,
                        false);
                Utils.putArrayField(mRemotePubKey192X, 0,
                        confirmationData, confirmationIndex + mRemotePubKey192Y.length, mRemotePubKey192X.length,
                        false);
                confirmationIndex += mRemotePubKey192X.length + mRemotePubKey192Y.length;
                // authCode
                Utils.putField(mAuthCode, confirmationData,
                        confirmationIndex, AUTH_SIZE, true);
            }
            // The remote random sits in bytes 5-12 of the response.
            final byte[] randomValue = packet.getArrayField(5, RANDOM_SIZE, false);
            byte[] remoteConfirmation;
            try {
                remoteConfirmation = MeshSecurity.calculateHmac(confirmationData, randomValue, AUTH_SIZE);
            } catch (final InvalidKeyException ikex) {
                Log.e(TAG, "Invalid key when generating remote confirmation.");
                cancelAssociation();
                return null;
            }
            // Arrays.equals also fails when the lengths differ, so a short stored confirmation
            // never matches.
            if (!Arrays.equals(mRemoteConfirmation, remoteConfirmation)) {
                // Not verified. Show stopper!
                cancelAssociation();
                return null;
            }
            // Verification complete. Send encrypted device ID.
            final Packet devId = new Packet(Packet.ProtocolId.MASP, MASP.ID_DISTRIBUTION.LENGTH);
            devId.putField(
                    MASP.ID_DISTRIBUTION.OPCODE,
                    MASP.HEADER.OFFSET_OPCODE);// protocol_event
            devId.putField(mRemoteUuidHash31, 0,1,4,false); // remote_uuidhash_31
            // id_train
            devId.putField(mEncryptedDeviceId, 0,5,2,false);
            devId.putField((byte) 0, 7); // start_secret_delay

            notifyAssociationProgress(9, "Sending encrypted device id");

            setState(STATE_ID_DIST_SENT);
            return devId;
        }
    }

    /**
     * Resets the part counter so the network key parts are numbered 0 and 1.
     */
    private class IdAckAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            mPartOf = 0;
            setState(STATE_KEY_DISTRIBUTE_SENT);
            return makeNetKeyPacket();
        }
    }

    private class KeyAckAction extends StateAction {
        Packet process(final Packet packet, final Bundle data) {
            // The ack must name the part just sent; for example, after part 0 mPartOf is 1, so
            // only ack 0 counts.
            final byte ackPart = packet.getByteField(5);
            if (ackPart != mPartOf - 1) {
                // Don't do anything.
                return null;
            }
            // mPartOf equals 2 only after part 1 has been sent, so this branch runs on the ack of
            // the second part.
            if (mPartOf == NETWORK_KEY_PARTS) {
                // If this was the final part of the NWK key,
                // Send back the device ID and UUID Hash.
                final int hash31 = Utils.extractIntField(mRemoteUuidHash31, 0, 4, true);
                MASP.getInstance().removeAuthCode(hash31);
                transactionComplete();

                final Bundle resultData = new Bundle();
                final Message msg = Message.obtain(getClientHandler(),
                        101);

                resultData.putInt("UUIDHASH31", hash31);
                resultData.putInt("DEVICEID", mDeviceId);
                msg.setData(resultData);
                msg.sendToTarget();

                return null;
            } else {
                // Send the second part of the NWK key.
                setState(STATE_KEY_DISTRIBUTE_SENT);
                return makeNetKeyPacket();
            }
        }
    }

    /**
     * Builds the packet for part mPartOf, carrying local key bytes 8n to 8n+7 in bytes 6-13 with
     * byte 14 zeroed. It then advances both counters, so parts 0-2 carry Y and parts 3-5 carry X.
     */
    private Packet makePubKeyPacket() {
        final Packet pubKey = new Packet(Packet.ProtocolId.MASP, MASP.PUBLIC_KEY_REQUEST.LENGTH);
        pubKey.putField(MASP.PUBLIC_KEY_REQUEST.OPCODE, MASP.HEADER.OFFSET_OPCODE);// protocol_event
        pubKey.putField(mRemoteUuidHash31, 0,1,4,false); // remote_uuidhash_31
        pubKey.putField(mPartOf,5); // part_of
        pubKey.setRawData(mLocalPubKey192, mLocalPubKeyOffset, 6, 8);
        pubKey.putField((byte) 0x00, 14); // start_secret_delay

        mPartOf++;
        mLocalPubKeyOffset += 8;
        return pubKey;
    }

    /**
     * Part n carries bytes 8n to 8n+7 of the encrypted network key. The progress for part 0 is 10
     * (83 percent) and for part 1 is 11 (91 percent).
     */
    private Packet makeNetKeyPacket() {
        final Packet netKey = new Packet(Packet.ProtocolId.MASP, MASP.KEY_DISTRIBUTION.LENGTH);
        netKey.putField(MASP.KEY_DISTRIBUTION.OPCODE, MASP.HEADER.OFFSET_OPCODE);// protocol_event
        netKey.putField(mRemoteUuidHash31, 0,1,4,false); // remote_uuidhash_31
        netKey.putField(mPartOf,5); // part_of
        netKey.putField(mEncryptedNetworkKey, mPartOf*8, 6, 8, false);
        netKey.putField((byte) 0x00, 14); // start_secret_delay

        notifyAssociationProgress(1+8+mPartOf+1, "Sending encrypted network key part " + (mPartOf+1) + "/2");

        mPartOf++;
        return netKey;
    }

    /**
     * Bumps a per-opcode byte on each retransmission. The indexes match the bytes each builder
     * zeroes: 14 for public key and key distribution, 13 for confirm and random, and 7 for ID
     * distribution. The byte wraps from 127 to -128.
     */
    protected void modifyPacketForResend(final Packet packet) {
        // Index of the counter byte that is bumped on every resend.
        int counterIndex;
        switch (packet.getByteField(MASP.HEADER.OFFSET_OPCODE)) {
            case MASP.DEVICE_INQUIRY.OPCODE:
                counterIndex = 1;
                break;
            case MASP.ASSOCIATION_REQUEST.OPCODE:
            case MASP.PUBLIC_KEY_REQUEST.OPCODE:
                counterIndex = 14;
                break;
            case MASP.CONFIRM_REQUEST.OPCODE:
            case MASP.RANDOM_REQUEST.OPCODE:
                counterIndex = 13;
                break;
            case MASP.ID_DISTRIBUTION.OPCODE:
                counterIndex = 7;
                break;
            case MASP.KEY_DISTRIBUTION.OPCODE:
                counterIndex = 14;
                break;
            default:
                counterIndex = 0;
                break;
        }
        byte counter = packet.getByteField(counterIndex);
        counter++;
        packet.putField(counter, counterIndex);
    }

    protected void onTransactionTimeout() {
        // The machine's id is the hash as sent (LE) read big-endian, and is set before any response.
        int hash31 = Integer.reverseBytes(getDeviceId());
        // Drops the pending auth code so a failed or timed-out association leaves no entry behind,
        // then posts failure message 102.
        MASP.getInstance().removeAuthCode(hash31);

        Message.obtain(
                getClientHandler(),
                102).sendToTarget();
    }

    /**
     * Reuses the timeout path for cleanup and the failure message, then ends the transaction.
     * Callers return null right after, so nothing more is sent.
     */
    private void cancelAssociation() {
        onTransactionTimeout();
        transactionComplete();
    }

    private void notifyAssociationProgress(final int progress, final String message) {
        // progress*100/12 is integer division done before Math.ceil, so a progress of 1 gives 8
        // and a progress of 11 gives 91.
        final int percent = (int)(Math.ceil(progress*100/NUM_ASSOTIATION_STATES));

        Bundle data = new Bundle();
        Message msg = Message.obtain(getClientHandler(), 217);
        data.putInt("PROGRESSINFO", percent);
        data.putString("PROGRESSMESSAGE", message);
        msg.setData(data);
        msg.sendToTarget();
    }
}
