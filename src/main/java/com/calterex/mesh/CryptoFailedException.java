/*
 * Checked error from AesCtrMcp's AES-CTR failures; it carries the cause's text only, not the
 * cause.
 */
package com.calterex.mesh;

final class CryptoFailedException extends Exception {
    CryptoFailedException(String message) {
        super(message);
    }
}
