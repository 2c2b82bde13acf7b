package com.calterex.mesh;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key store and cryptographic functions of the mesh stack. The algorithms:
 * <ul>
 * <li>stored keys ({@link #storeHmacKey}): the first 16 bytes of
 * SHA-256(UTF-8(passPhrase) || UTF-8(salt));</li>
 * <li>packet MAC ({@link #calcPacketHmac}): HMAC-SHA256 under the named key over the payload as
 * sent (after encryption), first 8 bytes;</li>
 * <li>{@link #calculateHmac}: HMAC-SHA256 of the data under the key, first {@code size} bytes;</li>
 * <li>UUID hash ({@link #hashUUID}): SHA-256 of the 16 UUID bytes in wire order (least significant
 * first); its first 4 bytes read big-endian with bit 31 cleared. With {@code reverse} the bytes of
 * that value are swapped: {@code hashUUID(u, true) == Integer.reverseBytes(hashUUID(u, false))};</li>
 * <li>key agreement: ECDH on NIST P-192 (secp192r1) with BouncyCastle. Public X and Y are 24 bytes
 * each, big-endian; the shared secret is the X coordinate of the shared point, 24 bytes
 * big-endian;</li>
 * <li>{@link #generateEncrypted}: AES-128-CTR with the key = first 16 bytes of
 * SHA-256(secret || UTF-8(label)) and an all-zero initial counter block. The output is as long as
 * the input; decrypting is the same call.</li>
 * </ul>
 */
final class MeshSecurity {
    private static final ECDomainParameters P192 =
            new ECDomainParameters(CustomNamedCurves.getByName("secp192r1"));
    private static final int P192_SIZE = 24;
    private static final int KEY_SIZE = 16;
    private static final Map<String, byte[]> mKeys = new ConcurrentHashMap<>();
    private static volatile AsymmetricCipherKeyPair mDhKeys;

    private MeshSecurity() {
    }

    static void storeHmacKey(String name, String passPhrase, String salt) {
        mKeys.put(name, Arrays.copyOf(sha256(utf8(passPhrase), utf8(salt)), KEY_SIZE));
    }

    /**
     * @throws IndexOutOfBoundsException when no key of that name is stored.
     */
    static byte[] getHmacKey(String name) {
        byte[] key = mKeys.get(name);
        if (key == null) {
            throw new IndexOutOfBoundsException("No key " + name);
        }
        return key;
    }

    static byte[] calcPacketHmac(String keyName, byte[] data) {
        try {
            return calculateHmac(data, getHmacKey(keyName), MTL.HMAC_SIZE);
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    static int hashUUID(byte[] uuid, boolean reverse) {
        int hash31 = Utils.extractIntField(sha256(uuid), 0, 4, false) & 0x7fffffff;
        return reverse ? Integer.reverseBytes(hash31) : hash31;
    }

    static void generateDhKeys() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(P192, new SecureRandom()));
        mDhKeys = generator.generateKeyPair();
    }

    static byte[] getDhkPublicX() {
        return ((ECPublicKeyParameters) mDhKeys.getPublic()).getQ().getAffineXCoord().getEncoded();
    }

    static byte[] getDhkPublicY() {
        return ((ECPublicKeyParameters) mDhKeys.getPublic()).getQ().getAffineYCoord().getEncoded();
    }

    /**
     * @return The shared secret, or null if the remote key is not a valid P-192 point.
     */
    static byte[] generateDhSecret(byte[] remoteX, byte[] remoteY) {
        try {
            ECPoint remote = P192.getCurve().validatePoint(new BigInteger(1, remoteX),
                    new BigInteger(1, remoteY));
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(mDhKeys.getPrivate());
            return BigIntegers.asUnsignedByteArray(P192_SIZE,
                    agreement.calculateAgreement(new ECPublicKeyParameters(remote, P192)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static byte[] generateEncrypted(byte[] plain, byte[] secret, String label)
            throws InvalidKeyException {
        byte[] key = Arrays.copyOf(sha256(secret, utf8(label)), KEY_SIZE);
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(plain);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] calculateHmac(byte[] data, byte[] key, int size) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(data), size);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
