package com.calterex.mesh;

/**
 * Field access on raw byte arrays. {@code reverse == true} means the field is stored least
 * significant byte first (arrays are copied in reverse order); {@code false} means most significant
 * byte first (arrays copied as they are). Integer reads are unsigned.
 */
final class Utils {
    private Utils() {
    }

    static long extractLongField(byte[] data, int offset, int length, boolean reverse) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[reverse ? offset + length - 1 - i : offset + i] & 0xff);
        }
        return value;
    }

    static int extractIntField(byte[] data, int offset, int length, boolean reverse) {
        return (int) extractLongField(data, offset, length, reverse);
    }

    static void putArrayField(byte[] src, int srcOffset, byte[] dest, int destOffset, int length,
                              boolean reverse) {
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = src[reverse ? srcOffset + length - 1 - i : srcOffset + i];
        }
    }

    static void putField(long value, byte[] dest, int offset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            dest[reverse ? offset + i : offset + length - 1 - i] = (byte) (value >>> (8 * i));
        }
    }
}
