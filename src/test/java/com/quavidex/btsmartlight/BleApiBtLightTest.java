/*
 * Checks the BLE light service through its return codes, its connect and reconnect handling, the
 * frames its protocol writes to a light, and the answers it broadcasts. Each test creates the
 * service unbound with Bluetooth on and drives BleLightStandIn lights. Connection events go to cb
 * as "mac state" strings, and broadcasts are read back from the application.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.quavidex.blelib.ble.blesdk.callback.BleScanCallback;
import com.quavidex.blelib.ble.blesdk.callback.ConnectStateCallback;
import com.quavidex.btsmartlight.btlight.AlarmBean;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.btlight.ProtocolBtLight;
import com.quavidex.btsmartlight.btlight.TimeUtil.DayOfWeek;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the BLE service and its protocol: return codes, reconnection, frames and answers. */
@RunWith(RobolectricTestRunner.class)
public class BleApiBtLightTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Records each connection event as "mac state", in order.
     */
    private final ConnectStateCallback cb = (mac, state) -> events.add(mac + " " + state);

    private static BleApiBtLight service() {
        bluetooth(true);
        return Robolectric.buildService(BleApiBtLight.class).create().get();
    }

    private static Intent last(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Keeps the last broadcast with the action, or null if none was sent.
        return sent.stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void scanCodesAndResults() {
        BleApiBtLight s = service();
        BleLightStandIn light = new BleLightStandIn("C7:00:00:00:00:01");
        List<String> seen = new ArrayList<>();
        BleScanCallback scan = (device, rssi, record) -> seen.add(device.getAddress());
        // Traced codes: stopScan gives 5 when no scan runs. startScan gives 0 when it starts one
        // and 4 while one runs. After stopping, advertising no longer reaches the callback.
        assertEquals(5, s.stopScan(null));
        assertEquals(0, s.startScan(scan));
        assertEquals(4, s.startScan(scan));
        light.advertise(-50);
        assertEquals(List.of(light.getAddress()), seen);
        assertEquals(0, s.stopScan(null));
        assertEquals(5, s.stopScan(null));
        light.advertise(-50);
        assertEquals(1, seen.size());

        assertEquals(0, s.startScan(scan));
        // Turning Bluetooth off ends the scan: stopScan gives 5 again, startScan now gives 1, and
        // the adapter state reads 1.
        bluetooth(false);
        assertEquals(5, s.stopScan(null));
        assertEquals(1, s.startScan(scan));
        assertEquals(1, s.getBleAdapterState());
    }

    @Test
    public void connectCodesLimitAndCommandsToLightsNotConnected() {
        BleApiBtLight s = service();
        List<String> ui = new ArrayList<>();
        s.setConnectCallbackToUI((mac, state) -> ui.add(mac + " " + state));
        List<BleLightStandIn> l = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            l.add(new BleLightStandIn("C8:00:00:00:00:0" + i));
        }
        String first = l.get(0).getAddress();
        // With eight lights, the test relies on MAX_CONNECTIONS being 7: lights 0..6 are accepted
        // with 0 and light 7 is refused with 8.
        for (int i = 0; i < BleApiBtLight.MAX_CONNECTIONS; i++) {
            assertEquals(0, s.autoConnect(l.get(i).getAddress(), cb));
        }
        assertEquals(1, s.getDeviceConnectState(first));
        // Asking again for a light still connecting gives 6. Its state is 1 while connecting and 2
        // once connected.
        assertEquals(6, s.autoConnect(first, cb));
        // Commands to a light not yet connected fail: setColor returns false and setCurrentTime
        // returns 1. No frame reaches the light even after it connects.
        assertFalse(s.mProtocol.setColor(first, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        assertEquals(1, s.mProtocol.setCurrentTime(first, Calendar.getInstance(), true, true));
        idle();
        assertEquals(2, s.getDeviceConnectState(first));
        assertTrue(l.get(0).getFrames().isEmpty());
        assertEquals(6, s.autoConnect(first, cb));
        assertEquals(first + " 2", events.get(0));
        // There is one UI update per accepted light, seven in all, and the last status broadcast
        // carries 2.
        assertEquals(7, ui.size());
        Intent status = last("ACTION_DEVICE_CONNECT_STATUS");
        assertEquals(2, status.getIntExtra("EXTRA_DEVICE_CONNECT_STATUS", 0));

        String eighth = l.get(7).getAddress();
        assertEquals(8, s.autoConnect(eighth, cb));
        assertEquals(0, s.getDeviceConnectState(eighth));
        // Commands to a light that was refused return false.
        assertFalse(s.mProtocol.readAlarm(eighth, (byte) 1));
        assertFalse(s.mProtocol.cancelAlarm(eighth, (byte) 1));
        // disconnect gives true once and reports state 4, then false the second time. The freed
        // place then lets the eighth light in.
        assertTrue(s.disconnect(l.get(6).getAddress()));
        assertEquals(l.get(6).getAddress() + " 4", events.get(events.size() - 1));
        assertFalse(s.disconnect(l.get(6).getAddress()));
        assertEquals(0, s.autoConnect(eighth, cb));
        idle();
        assertTrue(l.get(7).isConnected());
        assertEquals(0, s.mProtocol.setCurrentTime(eighth, Calendar.getInstance(), false, false));
    }

    @Test
    public void droppedLightReconnectsUntilDisconnected() {
        BleApiBtLight s = service();
        BleLightStandIn light = new BleLightStandIn("C9:00:00:00:00:01");
        String mac = light.getAddress();
        s.autoConnect(mac, cb);
        idle();
        // A dropped link reports 4 after 2 and puts the light in the reconnect set. Commands fail
        // until idle() lets the reconnection run.
        light.dropLink();
        assertEquals(List.of(mac + " 2", mac + " 4"), events);
        assertTrue(s.isInAutoReconnectSet(mac));
        assertFalse(s.mProtocol.setColor(mac, (byte) 1, (byte) 1, (byte) 1, (byte) 0));
        idle();
        assertEquals(2, light.getConnections());
        assertEquals(2, s.getDeviceConnectState(mac));
        assertTrue(s.mProtocol.setColor(mac, (byte) 1, (byte) 1, (byte) 1, (byte) 0));

        // disconnect takes the light out of the reconnect set, so a later drop brings no new
        // connection and no event.
        s.disconnect(mac);
        assertEquals(mac + " 4", events.get(3));
        assertFalse(s.isInAutoReconnectSet(mac));
        assertFalse(light.isConnected());
        light.dropLink();
        idle();
        assertEquals(2, light.getConnections());
        assertEquals(4, events.size());
    }

    @Test
    public void framesReachTheLightAndItsAnswersComeBackAsBroadcasts() {
        BleApiBtLight s = service();
        ProtocolBtLight p = s.mProtocol;
        BleLightStandIn light = new BleLightStandIn("CA:00:00:00:00:01");
        String mac = light.getAddress();
        s.autoConnect(mac, cb);
        idle();

        // Trace: 29 February 2024 23:59:58 reaches the light as set, with Thursday as its weekday.
        // The third argument true sets auto-off, and the fourth, false, leaves auto-on clear.
        assertEquals(0, p.setCurrentTime(mac, new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 23, 59, 58), true, false));
        assertEquals(LocalDateTime.of(2024, 2, 29, 23, 59, 58), light.getClock());
        assertEquals(Calendar.THURSDAY, light.getDayOfWeek());
        assertTrue(light.isAutoOffOnDisconnect());
        assertFalse(light.isAutoOnOnConnect());

        assertTrue(p.setColor(mac, (byte) 0xFE, (byte) 1, (byte) 0, (byte) 0x10));
        assertArrayEquals(new byte[]{(byte) 0xFE, 1, 0, 0x10}, light.getColor());
        assertTrue(p.readColor(mac));
        // The color is stored as sent, FE 01 00 10, but read back with its first and third bytes
        // swapped, 00 01 FE 10.
        assertArrayEquals(new byte[]{0, 1, (byte) 0xFE, 0x10}, last("ACTION_COLOR").getByteArrayExtra("EXTRAC_COLOR"));

        assertTrue(p.setAlarmOn(mac, (byte) 1, (byte) 7, (byte) 30, (byte) 0,
                new DayOfWeek[]{DayOfWeek.MONDAY, DayOfWeek.SATURDAY}, (byte) 9, (byte) 8, (byte) 7, (byte) 6));
        assertTrue(p.setAlarmOff(mac, (byte) 0, (byte) 22, (byte) 15, (byte) 5, DayOfWeek.values(),
                (byte) 0, (byte) 0, (byte) 0, (byte) 0));
        BleLightStandIn.Alarm on = light.getAlarm(1);
        assertTrue(on.turnOn());
        // Days are bit flags: Monday is bit 1 and Saturday bit 6, giving 0b1000010, and all seven
        // days give 0x7F. The second argument picks the alarm slot, 1 here and 0 in setAlarmOff.
        assertEquals(List.of(7, 30, 0, 0b1000010), List.of(on.hour(), on.minute(), on.second(), on.days()));
        assertArrayEquals(new byte[]{9, 8, 7, 6}, on.color());
        assertFalse(light.getAlarm(0).turnOn());
        assertEquals(List.of(22, 15, 5, 0x7F), List.of(light.getAlarm(0).hour(), light.getAlarm(0).minute(),
                light.getAlarm(0).second(), light.getAlarm(0).days()));

        assertTrue(p.readAlarm(mac, (byte) 1));
        AlarmBean bean = (AlarmBean) last("ACTION_ALARM").getSerializableExtra("EXTRAC_ALARM");
        assertEquals(List.of((byte) 7, (byte) 30), List.of(bean.getHour(), bean.getMinute()));
        // After cancelAlarm the slot is empty. A read still broadcasts the alarm action, with its
        // extra present but null.
        assertTrue(p.cancelAlarm(mac, (byte) 1));
        assertNull(light.getAlarm(1));
        assertTrue(p.readAlarm(mac, (byte) 1));
        assertTrue(last("ACTION_ALARM").hasExtra("EXTRAC_ALARM"));
        assertNull(last("ACTION_ALARM").getSerializableExtra("EXTRAC_ALARM"));

        String[] profiles = app().getResources().getStringArray(R.array.profile_selector_text);
        // The profile name is looked up in profile_selector_text, and entry 3 gives gradient 3. An
        // unknown name returns false and writes no frame.
        assertTrue(p.setColorGradient(app(), mac, profiles[3]));
        assertEquals(3, light.getGradient());
        int frames = light.getFrames().size();
        assertFalse(p.setColorGradient(app(), mac, "no such profile"));
        assertEquals(frames, light.getFrames().size());
    }
}
