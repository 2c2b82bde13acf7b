package com.quavidex.btsmartlight;

import static org.junit.Assert.assertEquals;

import com.quavidex.btsmartlight.utils.DateUtils;
import org.junit.Test;

/** The clock page's countdown: "hours,minutes" from now to the alarm, the next day when the alarm is earlier. */
public class DateUtilsTest {

    @Test
    public void betTimeCountsForwardAcrossMidnight() {
        assertEquals("1,30", DateUtils.betTime("080000", "093000"));
        assertEquals("2,45", DateUtils.betTime("223000", "011500"));
        assertEquals("0,1", DateUtils.betTime("235900", "000000"));
        assertEquals("23,59", DateUtils.betTime("000100", "000000"));
        assertEquals("0,0", DateUtils.betTime("120000", "120059"));
    }
}
