package com.quavidex.btsmartlight.btlight;

import java.nio.charset.Charset;

public class ScanRecordUtil {

    /**
     * Walks the advertisement's AD structures ([len][type][data...]) and returns the local name
     * (type 0x09, else the shortened 0x08), or null. Stops at a zero length or a structure that
     * runs past the end.
     */
    public static String parseFromBytes(byte[] scanRecord) {
        String name = null;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x09 || (type == 0x08 && name == null)) {
                name = new String(scanRecord, i + 2, len - 1, Charset.forName("UTF-8"));
            }
            i += len + 1;
        }
        return name;
    }
}
