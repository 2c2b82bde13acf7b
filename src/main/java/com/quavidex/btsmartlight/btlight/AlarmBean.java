/*
 * Holds an alarm's hour and minute as bytes. It is Serializable, so it can travel as an intent
 * extra, as the alarm broadcast in ProtocolBtLight sends it.
 */
package com.quavidex.btsmartlight.btlight;

import java.io.Serializable;

public class AlarmBean implements Serializable {
    private byte hour;
    private byte minute;

    public AlarmBean(byte hour, byte minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public byte getHour() {
        return hour;
    }

    public byte getMinute() {
        return minute;
    }
}
