/*
 * Runs the Colour page with one BLE light and one mesh light. It checks that presets, the
 * brightness bar, the colour disk and the on/off controls reach whichever light is chosen in the
 * strip, and what is stored for each light. withLights brings the main screen up by scanning for
 * and connecting the BLE light and then associating the mesh light. menu, slide and click wrap a
 * UI action and idle the looper so its effects land before the asserts.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The Colour page drives a BLE light and a mesh light. The disk picks colours only with native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPageTest {

    @After
    public void masterSwitchBack() {
        // The master-switch steps turn this static flag off; resetting it keeps a failed run from
        // leaving later tests with every light off.
        BTLightAplication.isAllOn = true;
    }

    /** Main up with a connected BLE light and an associated mesh light (shared with ProfileTest). */
    static ActivityController<MainActivity> withLights(BleLightStandIn ble, MeshStandIn mesh) {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ListView scan = main.findViewById(R.id.lv_ble_scan);
        // The light advertises again at -50 on each try, 200 ms apart, until the scan list shows a
        // row or 5 s pass.
        waitFor(() -> {
            ble.advertise(-50);
            idleFor(200);
            return scan.getAdapter().getCount() > 0;
        }, 5000);
        scan.performItemClick(null, 0, 0);
        waitFor(() -> ((ListView) main.findViewById(R.id.lv_ble_connect)).getAdapter().getCount() == 1, 5000);
        associateAll(main, mesh, 1);
        return controller;
    }

    static void menu(MainActivity main, int entry) {
        main.showMenu();
        main.findViewById(entry).performClick();
        idle();
    }

    static String name(AdapterView<?> list, int i) {
        // Builds a fresh row through the adapter with no recycled view, so the label is read as
        // the adapter makes it.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.light_name)).getText().toString();
    }

    static String rgbw(BleLightStandIn ble) {
        StringBuilder s = new StringBuilder();
        for (byte b : ble.getColor()) {
            // %02X on a negative byte prints its unsigned value, so each byte is exactly two
            // upper-case hex digits and four bytes give eight characters.
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    static void slide(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Wraps setProgress in start and stop tracking so the page's listener sees a whole drag,
        // as a finger would give it.
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void colourControlsReachTheChosenLightAndAreStoredPerLight() {
        BleLightStandIn ble = new BleLightStandIn("C0:10:00:00:00:07");
        MeshStandIn mesh = new MeshStandIn(1);
        MainActivity main = withLights(ble, mesh).get();
        MeshStandIn.Light lamp = mesh.getLight(0);
        String meshId = lamp.getDeviceId() + "";
        String mac = ble.getAddress();

        menu(main, R.id.slide_menu_color);
        AdapterView<?> strip = main.findViewById(R.id.listView_light);
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals("MeshLight", name(strip, 0));
        assertEquals("BLE_LED", name(strip, 1));
        TextView onOff = main.findViewById(R.id.tv_light_on);
        SeekBar bar = main.findViewById(R.id.sb_bright);

        // Mesh light, chosen first: preset colour, per-light OFF then ON.
        click(main, R.id.tv_red);
        waitFor(() -> Arrays.equals(new int[]{255, 0xFE, 1, 0}, lamp.getColour()), 5000);
        click(main, R.id.tv_light_on);
        // The first tap already shows OFF and clears the stored switch for the mesh id; the later
        // taps are checked on the lamp itself.
        assertEquals("OFF", onOff.getText().toString());
        assertFalse(SharePreferecnceUtil.getLightSwitch(meshId));
        click(main, R.id.tv_light_on);
        waitFor(lamp::isOn, 5000);
        click(main, R.id.tv_light_on);
        waitFor(() -> !lamp.isOn(), 5000);
        click(main, R.id.tv_light_on);
        waitFor(lamp::isOn, 5000);

        // BLE light: preset, brightness, disk, per-light OFF and ON.
        strip.performItemClick(null, 1, 1);
        idle();
        click(main, R.id.tv_blue);
        assertEquals("0001FE00", rgbw(ble));
        // Half the bar is expected to store 128 as this light's brightness.
        slide(bar, 50);
        assertEquals("00007F00", rgbw(ble));
        assertEquals(128, SqlUtil.queryDeviceBright(mac));
        View disk = main.findViewById(R.id.colorPickerDisk);
        // Only an ACTION_UP at (100, 100) is dispatched; the later queryXY check expects that
        // point stored as 100.0,100.0.
        disk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
        assertEquals("7F410000", rgbw(ble));
        click(main, R.id.tv_light_on);
        // Turning this light off zeroes all four bytes and its stored brightness; turning it back
        // on restores a colour rather than leaving it dark.
        assertEquals("00000000", rgbw(ble));
        assertEquals(0, SqlUtil.queryDeviceBright(mac));
        click(main, R.id.tv_light_on);
        assertEquals("ON", onOff.getText().toString());
        assertEquals("7C3F0000", rgbw(ble));

        // Colour and point stored per light.
        assertEquals("FE0100", SqlUtil.queryDeviceRgb(meshId));
        // The point is stored as an x,y string, keyed by the device id for the mesh light and by
        // MAC for the BLE light.
        assertEquals("100.0,23.0", SqlUtil.queryXY(meshId));
        assertEquals("ff8200", SqlUtil.queryDeviceRgb(mac));
        assertEquals("100.0,100.0", SqlUtil.queryXY(mac));

        // Master switch: everything off, presets ignored, then everything back on.
        click(main, R.id.lay_base_right);
        assertFalse(BTLightAplication.isAllOn);
        assertEquals("00000000", rgbw(ble));
        waitFor(() -> !lamp.isOn(), 5000);
        // While everything is off, a preset must not reach the light.
        click(main, R.id.tv_green);
        assertEquals("00000000", rgbw(ble));
        click(main, R.id.lay_base_right);
        assertEquals("7C3F0000", rgbw(ble));
        waitFor(lamp::isOn, 5000);

        // Brightness 0 powers the mesh light off.
        strip.performItemClick(null, 0, 0);
        idle();
        slide(bar, 0);
        waitFor(() -> !lamp.isOn(), 5000);

        // Master switch off and on keeps the mesh light's brightness.
        slide(bar, 50);
        click(main, R.id.lay_base_right);
        click(main, R.id.lay_base_right);
        // Cycling the master switch must not reset the bar or the value stored for the mesh id.
        assertEquals(50, bar.getProgress());
        assertEquals(127, SqlUtil.queryDeviceBright(meshId));
    }
}
