/*
 * Covers the Bluetooth switch, the scan and connect lists of the main screen, and the settings
 * screen of a connected BLE light. Helpers advertise lights until the scan list shows them, tap
 * rows, and send the system's adapter state broadcast themselves, since the screen follows the
 * switch only once that broadcast arrives. A light counts as connected once its clock has been
 * set.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.quavidex.btsmartlight.activity.DeviceSettingActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.ui.CheckBoxButton;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth switch, scanning and connecting BLE lights, and BLE light settings. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    private static List<String> rows(Activity a, int id) {
        // Names come from each row's tv_device_name, built from the adapter in list order.
        ListView lv = a.findViewById(id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            names.add(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        }
        return names;
    }

    private static void tapRow(Activity a, int id, int pos) {
        ListView lv = a.findViewById(id);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    /** Advertises until the app lists the lights it accepts. */
    private static void scan(Activity a, int listed, BleLightStandIn... lights) {
        // Advertises every light on each 200 ms poll until the scan list has exactly listed rows,
        // for up to 5 s. Lights the app rejects never count.
        waitFor(() -> {
            for (BleLightStandIn l : lights) {
                l.advertise(-50);
            }
            idleFor(200);
            return rows(a, R.id.lv_ble_scan).size() == listed;
        }, 5000);
    }

    private static BleLightStandIn connected(Activity a, String mac) {
        BleLightStandIn light = new BleLightStandIn(mac);
        scan(a, 1, light);
        tapRow(a, R.id.lv_ble_scan, 0);
        // The time sync after connecting sets the clock, which marks the connection as done.
        waitFor(() -> light.getClock() != null, 3000);
        return light;
    }

    private static void systemState(boolean on) {
        // Sends the adapter state broadcast the system would send; the screen waits for it after
        // the switch changes.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searches from the end so the most recent broadcast with the action is returned, or null
        // if there is none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void switchTurnsBluetoothOffAndOnAndTheConnectPageFollows() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connected(main, "C4:00:00:00:00:01");
        CheckBoxButton sw = main.findViewById(R.id.cbb_ble_switch);
        TextView hint = main.findViewById(R.id.tv_ble_switch_hint);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(sw.isChecked());
        // Connected rows show the name BLE_LED, while the scan list shows the advertised BLE-LED.
        assertEquals(List.of("BLE_LED"), rows(main, R.id.lv_ble_connect));

        // Unchecking turns the adapter off at once. The app rebroadcasts the change with 1 for off
        // and 0 for on, and the connect list empties.
        sw.setChecked(false);
        assertFalse(adapter.isEnabled());
        systemState(false);
        assertEquals(1, lastBroadcast("ACTION_BLUETHOOTH_STATE_CHANGE").getIntExtra("EXTRA_BLUETHOOTH_STATE_CHANGE", -1));
        assertFalse(sw.isChecked());
        assertEquals(main.getString(R.string.ble_close_hint), hint.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_ble_open).getVisibility());
        assertEquals(List.of(), rows(main, R.id.lv_ble_connect));

        sw.setChecked(true);
        assertTrue(adapter.isEnabled());
        systemState(true);
        assertEquals(0, lastBroadcast("ACTION_BLUETHOOTH_STATE_CHANGE").getIntExtra("EXTRA_BLUETHOOTH_STATE_CHANGE", -1));
        assertTrue(sw.isChecked());
        assertEquals(main.getString(R.string.ble_open_hint), hint.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ble_open).getVisibility());
        // After Bluetooth returns, the light reconnects, making its second connection.
        waitFor(() -> rows(main, R.id.lv_ble_connect).size() == 1, 3000);
        assertEquals(2, light.getConnections());
    }

    @Test
    public void switchTappedBeforeTheServiceIsBoundOrLeftUnansweredRevertsAndStillWorks() {
        SharePreferecnceUtil.setPermissionConfirm();
        grantPermissions();
        bluetooth(true);
        // Stops short of visible(), so the service's binding has not arrived when the switch is
        // tapped.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start()
                .postCreate(null).resume();
        MainActivity main = c.get();
        CheckBoxButton sw = main.findViewById(R.id.cbb_ble_switch);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        sw.setChecked(false); // the service's binding is still on its way
        c.visible();
        idle();
        // The tap is undone: the switch is checked and the adapter still on, with the
        // bindservice_error toast.
        assertTrue(sw.isChecked() && adapter.isEnabled());
        assertEquals(main.getString(R.string.bindservice_error), ShadowToast.getTextOfLatestToast());

        sw.setChecked(false); // the system sends no state change: after 20 s the switch goes back
        assertFalse(adapter.isEnabled());
        // Polls for up to 25 s, longer than the 20 s the switch waits.
        waitFor(sw::isChecked, 25000);
        sw.setChecked(false);
        // Unchecking again shows a dialog, which closes once the off broadcast arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        systemState(false);
        assertFalse(sw.isChecked() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scannedLightsConnectOnTapByThemselvesOrAllAtOnce() {
        MainActivity main = startMain().get();
        BleLightStandIn a = new BleLightStandIn("C5:00:00:00:00:01");
        BleLightStandIn other = new BleLightStandIn("C5:00:00:00:00:02", "Speaker");
        scan(main, 1, a, other);
        // The light named Speaker is never listed.
        assertEquals(List.of("BLE-LED"), rows(main, R.id.lv_ble_scan));

        LocalDateTime before = LocalDateTime.now().withNano(0);
        tapRow(main, R.id.lv_ble_scan, 0);
        assertTrue(a.isConnected());
        assertEquals(List.of("BLE_LED"), rows(main, R.id.lv_ble_connect));
        // A tapped light moves from the scan list to the connect list and is stored under BLE_LED.
        assertEquals(List.of(), rows(main, R.id.lv_ble_scan));
        assertEquals("BLE_LED", SqlUtil.queryDevice(a.getAddress()).getName());
        // Right after the tap the clock is still unset. The time sync comes later and lies within
        // 5 s of the phone's time.
        assertNull(a.getClock());
        waitFor(() -> a.getClock() != null, 3000);
        assertTrue(Duration.between(before, a.getClock()).abs().getSeconds() < 5);
        assertFalse(a.isAutoOnOnConnect() || a.isAutoOffOnDisconnect());

        BleLightStandIn known = new BleLightStandIn("C5:00:00:00:00:03", "FEIT");
        // A light already stored as Desk connects when it advertises, with no tap. It shows its
        // stored name and gets auto-on without auto-off.
        SqlUtil.insertDevice(new DeviceInfo(known.getAddress(), 0, "Desk", 1, 0, 0, "0,0", "FF", "FFFFFF"));
        known.advertise(-40);
        waitFor(() -> rows(main, R.id.lv_ble_connect).size() == 2 && known.getClock() != null, 3000);
        assertTrue(rows(main, R.id.lv_ble_connect).contains("Desk"));
        assertTrue(known.isAutoOnOnConnect());
        assertFalse(known.isAutoOffOnDisconnect());

        BleLightStandIn b = new BleLightStandIn("C5:00:00:00:00:04");
        BleLightStandIn c = new BleLightStandIn("C5:00:00:00:00:05", "FEIT");
        scan(main, 2, b, c);
        // One-key add connects every listed light, making four connected.
        main.findViewById(R.id.btn_onekeyadd).performClick();
        waitFor(() -> rows(main, R.id.lv_ble_connect).size() == 4, 3000);
        assertTrue(b.isConnected() && c.isConnected());
    }

    @Test
    public void settingsRenameAndDisconnectTheLight() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connected(main, "C6:00:00:00:00:01");
        tapRow(main, R.id.lv_ble_connect, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The settings screen is built from the intent the row tap started, so its result can be
        // fed back to the main screen below.
        DeviceSettingActivity settings = Robolectric.buildActivity(DeviceSettingActivity.class, open).setup().get();
        idle();
        EditText name = settings.findViewById(R.id.et_device_name);
        assertEquals("BLE_LED", name.getText().toString());

        // A blank name is rejected with a toast; a valid one is stored and shown in the main list.
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(settings.getString(R.string.devicename_null), ShadowToast.getTextOfLatestToast());
        name.setText("Desk lamp");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Desk lamp", SqlUtil.queryDevice(light.getAddress()).getName());
        assertEquals(List.of("Desk lamp"), rows(main, R.id.lv_ble_connect));

        // Disconnect finishes the screen with RESULT_OK, drops the link and deletes the stored
        // row. The main list empties only once the result is delivered.
        settings.findViewById(R.id.btn_disconnect).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(light.isConnected());
        assertNull(SqlUtil.queryDevice(light.getAddress()));
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(List.of(), rows(main, R.id.lv_ble_connect));
    }

    @Test
    public void leavingWhileTheScanStartsLeavesTheWorkerQuiet() throws InterruptedException {
        ActivityController<MainActivity> mc = startMain();
        MainActivity main = mc.get();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that throws, such as the scan worker; the earlier
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            // The scan worker waits for the service while the user refreshes and leaves.
            synchronized (main.mBleService) {
                main.findViewById(R.id.lay_base_right).performClick();
                mc.pause().stop().destroy();
            }
            // Gives the worker half a second to finish before checking that nothing was thrown.
            Thread.sleep(500);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), thrown);
    }
}
