package com.calterex.mesh;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MCP payload encryption: AES-128 in CTR mode ("AES/CTR/NoPadding") under the 16-byte network key,
 * over bytes 5.. of the packet. Bytes 0-4 (SQN and source address) stay in clear, because MTL
 * checks them before decrypting. The initial counter block is packet bytes 0-4, then
 * {@link MCP#networkIv} (8 bytes), then 00 00 00; it is incremented as a 128-bit big-endian number.
 * The output is as long as the input; decryption is the same operation.
 */
final class AesCtrMcp {
    private static final int CLEAR_LENGTH = 5;

    private AesCtrMcp() {
    }

    static byte[] encryptMCP(byte[] plain, byte[] key) throws CryptoFailedException {
        byte[] counter = new byte[16];
        System.arraycopy(plain, 0, counter, 0, CLEAR_LENGTH);
        System.arraycopy(MCP.networkIv, 0, counter, CLEAR_LENGTH, MCP.networkIv.length);
        byte[] out = plain.clone();
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(counter));
            cipher.doFinal(plain, CLEAR_LENGTH, plain.length - CLEAR_LENGTH, out, CLEAR_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoFailedException("AES-CTR failed: " + e);
        }
        return out;
    }

    static byte[] decryptMCP(byte[] cipher, byte[] key) throws CryptoFailedException {
        return encryptMCP(cipher, key);
    }
}
