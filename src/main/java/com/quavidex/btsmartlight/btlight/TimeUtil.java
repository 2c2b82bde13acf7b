/*
 * Days of the week as an enum, with Sunday first.
 */
package com.quavidex.btsmartlight.btlight;

public class TimeUtil {

    public enum DayOfWeek {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
    }
}
