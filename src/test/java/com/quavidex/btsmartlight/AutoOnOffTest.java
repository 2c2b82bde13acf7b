/*
 * Checks the side menu's auto-on and auto-off pages. Ticking lights must write the flags to the
 * connected light and store them per device, and the master switch must be kept as a preference.
 * Both tests connect one light first, then flip switches and rows while asserting what the light,
 * the database and the screen show.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Auto-on when connected / auto-off when disconnected. */
@RunWith(RobolectricTestRunner.class)
public class AutoOnOffTest {

    /** Scan, tap, connected; returns once the light has its 500 ms time sync. Also used by ClockTest and ShakeTest. */
    static BleLightStandIn connect(MainActivity main, String mac) {
        BleLightStandIn light = new BleLightStandIn(mac);
        ListView scan = main.findViewById(R.id.lv_ble_scan);
        // Advertises again on each 200 ms poll until a scan row appears, for up to 5 s.
        waitFor(() -> {
            light.advertise(-50);
            idleFor(200);
            return scan.getCount() > 0;
        }, 5000);
        // Taps the first scan row. The light's clock being set by the time sync marks the end of
        // connecting.
        scan.performItemClick(null, 0, 0);
        waitFor(() -> light.getClock() != null, 5000);
        return light;
    }

    /** Taps a side menu entry. */
    static void page(MainActivity main, int menuId) {
        main.findViewById(menuId).performClick();
        idle();
    }

    private static View tick(MainActivity main) {
        ListView list = main.findViewById(R.id.lv_light_onoff);
        // Row 0 is the only light, built from the adapter; clicking its selector ticks or unticks
        // it.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.iv_selector);
    }

    @Test
    public void tickingLightsSendsBothFlagsAndStoresThem() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connect(main, "A4:C1:38:09:00:01");
        String mac = light.getAddress();
        // A newly connected light starts with neither flag.
        assertFalse(light.isAutoOnOnConnect() || light.isAutoOffOnDisconnect());

        page(main, R.id.slide_menu_open);
        CheckBox master = main.findViewById(R.id.cbb_light_on);
        TextView all = main.findViewById(R.id.tv_select_all);
        assertTrue(master.isChecked());
        // Turning the master switch off stores false and hides select all; turning it on stores
        // true again.
        master.setChecked(false);
        assertFalse(SharePreferecnceUtil.getLedAutoOnConnnected(main));
        assertEquals(View.INVISIBLE, all.getVisibility());
        master.setChecked(true);
        assertTrue(SharePreferecnceUtil.getLedAutoOnConnnected(main));
        // On the auto-on page, a tick sends only the auto-on flag and stores open = 1. With every
        // light ticked, the button reads select none.
        tick(main).performClick();
        assertTrue(light.isAutoOnOnConnect());
        assertFalse(light.isAutoOffOnDisconnect());
        assertEquals(1, SqlUtil.queryDevice(mac).getOpen());
        assertEquals(main.getString(R.string.select_none), all.getText().toString());

        page(main, R.id.slide_menu_close);
        // Views are found again after each page change.
        master = main.findViewById(R.id.cbb_light_on);
        all = main.findViewById(R.id.tv_select_all);
        master.setChecked(false);
        assertFalse(SharePreferecnceUtil.getLedAutoOffDisConnnected(main));
        page(main, R.id.slide_menu_close);  // reopened with the switch off: select all stays hidden
        master = main.findViewById(R.id.cbb_light_on);
        all = main.findViewById(R.id.tv_select_all);
        assertEquals(View.INVISIBLE, all.getVisibility());
        master.setChecked(true);
        assertEquals(main.getString(R.string.select_all), all.getText().toString());
        // Select all adds auto-off, keeps the auto-on flag set earlier, and stores close = 1.
        all.performClick();
        assertTrue(light.isAutoOffOnDisconnect() && light.isAutoOnOnConnect());
        assertEquals(1, SqlUtil.queryDevice(mac).getClose());
        all.performClick();
        // select none keeps the light's auto-on flag
        assertFalse(light.isAutoOffOnDisconnect());
        assertTrue(light.isAutoOnOnConnect());
        assertEquals(0, SqlUtil.queryDevice(mac).getClose());
        assertEquals(main.getString(R.string.select_all), all.getText().toString());
    }

    @Test
    public void failedSendShowsSelectErrorAndReconnectSyncFollowsTheMasterSwitch() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connect(main, "A4:C1:38:09:00:02");
        page(main, R.id.slide_menu_open);
        tick(main).performClick();
        View row = tick(main);
        // With the light out of range and its link dropped, the row's next click cannot reach it.
        light.setInRange(false);
        light.dropLink();
        row.performClick();
        // The failed send shows select_error and leaves both the stored open value and the light's
        // flag as they were.
        assertEquals(main.getString(R.string.select_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SqlUtil.queryDevice(light.getAddress()).getOpen());
        assertTrue(light.isAutoOnOnConnect());

        ((CheckBox) main.findViewById(R.id.cbb_light_on)).setChecked(false);
        idle();
        light.setInRange(true);
        waitFor(() -> !light.isAutoOnOnConnect(), 5000);
        assertEquals(2, light.getConnections());
    }
}
