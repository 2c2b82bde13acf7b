/*
 * Serializable holder pairing a byte index with an array of TimeUtil.DayOfWeek values. The setters
 * store what they are given without validation or copying.
 */
package com.quavidex.btsmartlight.base;

import com.quavidex.btsmartlight.btlight.TimeUtil;

import java.io.Serializable;

public class ClockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte index;
    private TimeUtil.DayOfWeek[] weekDay;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public TimeUtil.DayOfWeek[] getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(TimeUtil.DayOfWeek[] weekDay) {
        this.weekDay = weekDay;
    }

}
