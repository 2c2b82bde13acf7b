package com.quavidex.btsmartlight.btlight;

import android.content.Context;
import android.content.Intent;

import com.quavidex.btsmartlight.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * Commands to a BLE light, one frame per call, written to WRITE_UUID of SERVICE_UUID; the light
 * answers by notification on NOTIFY_UUID. Frames are [opcode][params...], bytes unsigned:
 * <pre>
 * app to light
 *   01 R G B W                          set colour (stops a gradient; all 00 = off)
 *   02                                  read colour        answer: 02 R G B W
 *   03 YYhi YYlo MM DD hh mm ss dow F   set clock: MM 1-12, dow 1 = Sunday .. 7 = Saturday,
 *                                       F bit0 = off when disconnected, bit1 = on when connected
 *   04 i A hh mm ss D p1 p2 p3 p4       set alarm i (1 = the "on" alarm, 0 = the "off" alarm),
 *                                       A 1 = turn on / 0 = turn off, D bit n = DayOfWeek n
 *                                       (bit0 = Sunday), p1..p4 the colour R G B W it sets
 *   05 i                                cancel alarm i
 *   06 i                                read alarm i       answer: 06 i S hh mm (S 0 = not set)
 *   07 n                                run gradient profile n
 * </pre>
 * A command to a light that is not connected is not written and reports failure.
 */
public class ProtocolBtLight {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte SET_COLOR = 1;
    public static final byte READ_COLOR = 2;
    public static final byte SET_TIME = 3;
    public static final byte SET_ALARM = 4;
    public static final byte CANCEL_ALARM = 5;
    public static final byte READ_ALARM = 6;
    public static final byte GRADIENT = 7;

    private final BleApiBtLight mService;

    ProtocolBtLight(BleApiBtLight service) {
        mService = service;
    }

    public boolean setColor(String mac, byte r, byte g, byte b, byte w) {
        return mService.write(mac, new byte[]{SET_COLOR, r, g, b, w}, true);
    }

    /** Not queued: written only when nothing else is waiting for this light, else dropped. */
    public boolean writeDataDirect(String mac, byte r, byte g, byte b, byte w) {
        return mService.write(mac, new byte[]{SET_COLOR, r, g, b, w}, false);
    }

    public boolean readColor(String mac) {
        return mService.write(mac, new byte[]{READ_COLOR}, true);
    }

    /** 0 when written, 1 when not. */
    public int setCurrentTime(String mac, Calendar now, boolean autoOffOnDisconnect, boolean autoOnOnConnect) {
        int year = now.get(Calendar.YEAR);
        byte[] frame = {SET_TIME, (byte) (year >> 8), (byte) year, (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                (byte) now.get(Calendar.DAY_OF_WEEK),
                (byte) ((autoOffOnDisconnect ? 1 : 0) | (autoOnOnConnect ? 2 : 0))};
        return mService.write(mac, frame, true) ? 0 : 1;
    }

    public boolean setAlarmOn(String mac, byte index, byte hour, byte minute, byte second,
                              TimeUtil.DayOfWeek[] days, byte p1, byte p2, byte p3, byte p4) {
        return setAlarm(mac, index, (byte) 1, hour, minute, second, days, p1, p2, p3, p4);
    }

    public boolean setAlarmOff(String mac, byte index, byte hour, byte minute, byte second,
                               TimeUtil.DayOfWeek[] days, byte p1, byte p2, byte p3, byte p4) {
        return setAlarm(mac, index, (byte) 0, hour, minute, second, days, p1, p2, p3, p4);
    }

    private boolean setAlarm(String mac, byte index, byte action, byte hour, byte minute, byte second,
                             TimeUtil.DayOfWeek[] days, byte p1, byte p2, byte p3, byte p4) {
        int mask = 0;
        for (TimeUtil.DayOfWeek day : days) {
            mask |= 1 << day.ordinal();
        }
        return mService.write(mac, new byte[]{SET_ALARM, index, action, hour, minute, second, (byte) mask,
                p1, p2, p3, p4}, true);
    }

    public boolean cancelAlarm(String mac, byte index) {
        return mService.write(mac, new byte[]{CANCEL_ALARM, index}, true);
    }

    public boolean readAlarm(String mac, byte index) {
        return mService.write(mac, new byte[]{READ_ALARM, index}, true);
    }

    /** The profile number is profileName's index in R.array.profile_selector_text. */
    public boolean setColorGradient(Context context, String mac, String profileName) {
        int profile = Arrays.asList(context.getResources().getStringArray(R.array.profile_selector_text))
                .indexOf(profileName);
        return profile >= 0 && mService.write(mac, new byte[]{GRADIENT, (byte) profile}, true);
    }

    /** Decodes a notification from the light and broadcasts it. */
    void onNotify(byte[] v) {
        if (v == null || v.length < 5) {
            return;
        }
        if (v[0] == READ_COLOR) {
            mService.sendBroadcast(new Intent("ACTION_COLOR")
                    .putExtra("EXTRAC_COLOR", new byte[]{v[3], v[2], v[1], v[4]}));
        } else if (v[0] == READ_ALARM) {
            mService.sendBroadcast(new Intent("ACTION_ALARM")
                    .putExtra("EXTRAC_ALARM", v[2] == 0 ? null : new AlarmBean(v[3], v[4])));
        }
    }
}
