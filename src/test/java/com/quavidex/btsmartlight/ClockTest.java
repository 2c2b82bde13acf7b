/*
 * Drives the clock page of MainActivity against BleLightStandIn lights and checks which alarm each
 * light ends up holding. Helpers set the page's three pickers, compare an alarm slot with expected
 * values, and rebuild the countdown text the page should show. Each test connects lights through
 * AutoOnOffTest's helpers and opens the clock page. It then toggles the switch, presses save or
 * changes the chosen light, and idles so the light's answer reaches the page before anything is
 * read back.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.AutoOnOffTest.connect;
import static com.quavidex.btsmartlight.AutoOnOffTest.page;
import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The clock. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /**
     * Sets the AM/PM picker first, then hour, then minute. The tests expect value 1 with hour 7 to
     * reach the light as 19:30, and value 0 with hour 12 as 0:05.
     */
    private static void pick(MainActivity main, int ampm, int hour, int minute) {
        ((NumberPicker) main.findViewById(R.id.numberPicker_am_pm)).setValue(ampm);
        ((NumberPicker) main.findViewById(R.id.numberPicker_hour)).setValue(hour);
        ((NumberPicker) main.findViewById(R.id.numberPicker_minute)).setValue(minute);
    }

    private static void assertAlarm(BleLightStandIn.Alarm a, boolean on, int hour, int minute, int w) {
        assertEquals(on, a.turnOn());
        assertEquals(hour + ":" + minute, a.hour() + ":" + a.minute());
        assertEquals(0x7F, a.days());
        // Of the four colour bytes only the last is expected to vary, taking the given w.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) w}, a.color());
    }

    private static String countdown(MainActivity main, int format, int hour, int minute, long at) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(at);
        // Gives the minutes from the given moment to the alarm, wrapped into one day. Adding 1440
        // keeps the dividend non-negative, since Java's % keeps its sign. For a 12:45 alarm at
        // 13:00, 765 - 780 + 1440 = 1425, which is 23 h 45 min.
        int m = (hour * 60 + minute - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440;
        // Joins hours and minutes with the page's own unit strings and fills them into the given
        // format, so the text matches the page in any locale.
        return main.getString(format, m / 60 + main.getString(R.string.clock_time_hour) + m % 60
                + main.getString(R.string.clock_time_min));
    }

    /** The countdown from the moment the light's answer came, some time since {@code since}. */
    private static void assertCountdown(MainActivity main, int format, int hour, int minute, long since) {
        String text = ((TextView) main.findViewById(R.id.tv_time)).getText().toString();
        // Either moment is accepted because the minute may tick over between the light's answer
        // and this read.
        assertTrue(text, text.equals(countdown(main, format, hour, minute, since))
                || text.equals(countdown(main, format, hour, minute, System.currentTimeMillis())));
    }

    @Test
    public void onAndOffAlarmsAreSetReadBackAndCancelled() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connect(main, "A4:C1:38:0C:00:01");
        String mac = light.getAddress();
        page(main, R.id.slide_menu_clock);
        CheckBox on = main.findViewById(R.id.chk_clock);
        // the light has no alarm: its answer turns the switch off
        assertFalse(on.isChecked());
        assertFalse(SharePreferecnceUtil.getClockOpen(mac));

        pick(main, 1, 7, 30);
        // Checking the switch alone writes the picked time to the light at once. The asserts show
        // slot 1 holding the on alarm and slot 0 the off alarm.
        on.setChecked(true);
        assertAlarm(light.getAlarm(1), true, 19, 30, 0xFF);
        pick(main, 1, 12, 45);
        // Taken before save, so assertCountdown accepts a countdown based on any moment from here
        // to its read.
        long since = System.currentTimeMillis();
        main.findViewById(R.id.save).performClick();
        idleFor(1000);
        assertAlarm(light.getAlarm(1), true, 12, 45, 0xFF);
        assertCountdown(main, R.string.clock_time_open, 12, 45, since);
        assertTrue(SharePreferecnceUtil.getClockOpen(mac));

        ((RadioButton) main.findViewById(R.id.btn_close)).setChecked(true);
        idle();
        assertFalse(on.isChecked());
        pick(main, 0, 12, 5);
        on.setChecked(true);
        since = System.currentTimeMillis();
        main.findViewById(R.id.save).performClick();
        idleFor(1000);
        assertAlarm(light.getAlarm(0), false, 0, 5, 0);
        assertCountdown(main, R.string.clock_time_close, 0, 5, since);

        // Unchecking removes only the off alarm; the on alarm saved earlier in slot 1 stays on the
        // light.
        on.setChecked(false);
        assertNull(light.getAlarm(0));
        assertNotNull(light.getAlarm(1));
        assertFalse(SharePreferecnceUtil.getClockClose(mac));
    }

    @Test
    public void theAlarmGoesToTheChosenLight() {
        MainActivity main = startMain().get();
        BleLightStandIn first = connect(main, "A4:C1:38:0C:00:02");
        BleLightStandIn second = connect(main, "A4:C1:38:0C:00:03");
        page(main, R.id.slide_menu_clock);
        // The app's device list need not follow connect order, so the light behind row 1 is read
        // from the list rather than assumed.
        String chosen = BTLightAplication.getInstance().getAllDeviceInfo().get(1).getMac();
        ((AdapterView<?>) main.findViewById(R.id.listView_light)).performItemClick(null, 1, 1);
        idle();
        ((CheckBox) main.findViewById(R.id.chk_clock)).setChecked(true);
        boolean firstChosen = chosen.equals(first.getAddress());
        assertEquals(firstChosen, first.getAlarm(1) != null);
        assertEquals(!firstChosen, second.getAlarm(1) != null);
    }

    /** Lights leave and come back while the page is open. */
    @Test
    public void theClockFollowsLightsLeavingAndComingBack() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        BleLightStandIn[] lights = {connect(main, "A4:C1:38:0C:00:04"), connect(main, "A4:C1:38:0C:00:05")};
        for (BleLightStandIn light : lights) {
            // Each light goes out of range before its link drops; the wait below allows up to 5 s
            // for the app's list to empty.
            light.setInRange(false);
            light.dropLink();
        }
        waitFor(() -> BTLightAplication.getInstance().getAllDeviceInfo().isEmpty(), 5000);
        page(main, R.id.slide_menu_clock);
        CheckBox on = main.findViewById(R.id.chk_clock);
        assertFalse(on.isEnabled());
        for (BleLightStandIn light : lights) {
            light.setInRange(true);
        }
        waitFor(() -> BTLightAplication.getInstance().getAllDeviceInfo().size() == 2, 5000);
        ((AdapterView<?>) main.findViewById(R.id.listView_light)).performItemClick(null, 1, 1);
        idle();
        assertTrue(on.isEnabled());

        // The chosen (last) light leaves; back in the app, the alarm goes to the other one.
        BleLightStandIn left = lastLeaves(controller, lights);
        on.setChecked(true);
        assertNotNull(left.getAlarm(1));
    }

    /** The light listed last leaves and the app is resumed; returns the one that stays. */
    static BleLightStandIn lastLeaves(ActivityController<MainActivity> controller, BleLightStandIn[] lights) {
        // Finds the index of the light whose address sits at row 1 of the device list; that one is
        // taken away.
        int gone = BTLightAplication.getInstance().getAllDeviceInfo().get(1).getMac().equals(lights[0].getAddress()) ? 0 : 1;
        lights[gone].setInRange(false);
        lights[gone].dropLink();
        waitFor(() -> BTLightAplication.getInstance().getAllDeviceInfo().size() == 1, 5000);
        // Pausing and resuming the activity runs the page's resume path with one light left.
        controller.pause().resume();
        idle();
        return lights[1 - gone];
    }
}
