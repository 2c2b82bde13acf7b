/*
 * Checks that the mesh bridge is found by its scan record and that lights are associated both by
 * tap and by one-key add. Also checks that leaving the connect page stops the bridge scan, and
 * what saveSettings keeps across a restart. Tests build a MeshStandIn network, link the bridge or
 * associate lights through TestSupport helpers, then read the page's scan and device lists and the
 * app's DeviceController. restart replaces the screen and the Application over the same storage,
 * so stored state is read back as a relaunch would read it.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mesh bridge and discovery, mesh association, and the save/restore rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeshAssociationTest {

    /**
     * A new process on the same storage: the old screen and Application go, a fresh Application starts, and the
     * mesh stack's static device id counter (otherwise shared by the JVM) starts over.
     */
    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> main)
            throws Exception {
        main.pause().stop().destroy();
        // The old Application's connection-state receiver is read by reflection and unregistered,
        // so only the fresh Application hears those broadcasts.
        app().unregisterReceiver(ReflectionHelpers.getField(BTLightAplication.getInstance(), "connectStateReceiver"));
        BTLightAplication fresh = new BTLightAplication();
        // callAttach gives the new Application the test's base context before onCreate runs.
        shadowOf(fresh).callAttach(app().getBaseContext());
        fresh.onCreate();
        Object mcp = ReflectionHelpers.callStaticMethod(Class.forName("com.calterex.mesh.MCP"), "getInstance");
        // Resets the mesh stack's id counter by reflection. The last test checks that a newly
        // associated light gets its id from the restored next id, not from this reset.
        ReflectionHelpers.setField(mcp, "mLastAddress", new AtomicInteger(0x8000));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_device_name))
                .getText().toString();
    }

    @Test
    public void bridgeFoundByScanRecordThenLinkedAfterScanAndLightsListed() {
        long opened = SystemClock.uptimeMillis();
        MainActivity main = startMain().get();
        MeshStandIn mesh = new MeshStandIn(2);
        // A louder LE device without F1 FE at bytes 5-6 must not be taken for a bridge.
        BleLightStandIn ble = new BleLightStandIn("B1:E0:00:00:12:01");
        mesh.advertise();
        ble.advertise(-40);
        // The scan began with the page; MeshService binds when its 10 s are up. Robolectric moves
        // the looper's clock for every frame of the page's scan animations, more when a scan-start
        // report comes late, so the 8 s count from the opening.
        idleFor(opened + 8000 - SystemClock.uptimeMillis());
        // The idle above runs only what is left of 8 s: if startup already moved the clock 3000
        // ms, it idles 5000 ms, so the bridge must still be unlinked here.
        assertFalse(mesh.isLinked());
        idleFor(2500);
        ListView scan = main.findViewById(R.id.lv_mesh_scan);
        waitFor(() -> {
            mesh.advertise();
            return mesh.isLinked() && scan.getAdapter().getCount() == 2;
        }, 10000);
        // The louder BLE light was never connected, so the bridge was picked by its record, not by
        // its signal.
        assertEquals(0, ble.getConnections());
        assertEquals("MeshLight", row(scan, 0));
        assertEquals("MeshLight", row(scan, 1));
    }

    @Test
    public void tapAssociatesLightThatIsSavedAndBackAfterRestartSilentLightClosesDialog() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        MeshStandIn mesh = new MeshStandIn(3);
        MeshStandIn.Light light = mesh.getLight(1);
        linkBridge(main, mesh, 3);
        ListView scan = main.findViewById(R.id.lv_mesh_scan);
        ListView devices = main.findViewById(R.id.lv_mesh_devices);

        // Light 1 is out of range, so the tap's dialog must close on its own within 10 s, show the
        // connect_error toast and leave both lists unchanged.
        light.setInRange(false);
        scan.performItemClick(null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(main.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, scan.getAdapter().getCount());
        assertEquals(0, devices.getAdapter().getCount());

        light.setInRange(true);
        scan.performItemClick(null, 1, 1);
        waitFor(() -> devices.getAdapter().getCount() == 1, 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, scan.getAdapter().getCount());
        assertEquals("MeshLight", row(devices, 0));
        int id = light.getDeviceId();
        // Association assigns an id from the mesh counter, which the test expects to be above
        // 0x8000.
        assertTrue(light.isAssociated() && id > 0x8000);
        // The device is saved as JSON in the share_btlight preferences under its id as a string;
        // its name is in the database, keyed by the uuid hash.
        SingleDevice saved = (SingleDevice) Device.fromJson(app().getSharedPreferences("share_btlight",
                Context.MODE_PRIVATE).getString(String.valueOf(id), null));
        assertTrue(saved.isModelSupported(20));
        assertEquals(light.getUuidHash(), saved.getUuidHash());
        assertEquals("MeshLight", SqlUtil.queryDevice("" + light.getUuidHash()).getName());
        // One-key add after a tap starts its queue, and its row removals, at the first row.
        main.findViewById(R.id.btn_onekeyadd).performClick();
        // One-key add moves the two remaining rows over, so the device list reaches three and the
        // scan list empties.
        waitFor(() -> devices.getAdapter().getCount() == 3, 20000);
        assertEquals(0, scan.getAdapter().getCount());

        controller = restart(controller);
        main = controller.get();
        linkBridge(main, mesh, 0);
        // restoreSettings announces nothing: the list is read again when the page resumes.
        controller.pause().resume();
        ListView restored = main.findViewById(R.id.lv_mesh_devices);
        assertEquals(3, restored.getAdapter().getCount());
        assertEquals("MeshLight", row(restored, 0));
        // The first restored light keeps the id it was given before the restart.
        assertEquals(id, BTLightAplication.getInstance().getController().getDevices(1).get(0).getDeviceId());
    }

    @Test
    public void leavingTheConnectPageDuringTheBridgeScanStopsIt() {
        MainActivity main = startMain().get();
        DeviceConnectFragment connect =
                (DeviceConnectFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's own LE scan callback, read by reflection, is compared with the callbacks
        // held by Robolectric's Bluetooth adapter.
        Object scanCallback = ReflectionHelpers.getField(connect, "mLeScanCallback");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(scanCallback));
        main.findViewById(R.id.slide_menu_color).performClick();
        idle();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(scanCallback));
        // The presenter's start report, posted before the page went, arrives late and does nothing.
        connect.startScanSuccess();
    }

    @Test
    public void tapAfterAFailedOneKeyAddAssociatesOnlyTheTappedLight() {
        MainActivity main = startMain().get();
        MeshStandIn mesh = new MeshStandIn(3);
        linkBridge(main, mesh, 3);
        ListView scan = main.findViewById(R.id.lv_mesh_scan);
        // Light 0 is out of range, so the one-key add fails; the test waits for its dialog to
        // close.
        mesh.getLight(0).setInRange(false);
        main.findViewById(R.id.btn_onekeyadd).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        scan.performItemClick(null, 2, 2);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Only the tapped light 2 is associated; light 1 stays free and two rows remain.
        assertTrue(mesh.getLight(2).isAssociated());
        assertFalse(mesh.getLight(1).isAssociated());
        assertEquals(2, scan.getAdapter().getCount());
    }

    @Test
    public void saveRestoreKeepsLightsGroupsNamesAndNextIds() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MeshStandIn mesh = new MeshStandIn(3);
        MeshStandIn.Light later = mesh.getLight(2);
        // Light 2 stays out of range so it is still unassociated at save time and can show the
        // next id after restore.
        later.setInRange(false);
        associateAll(controller.get(), mesh, 2);
        int a = mesh.getLight(0).getDeviceId();
        int b = mesh.getLight(1).getDeviceId();
        DeviceController c = BTLightAplication.getInstance().getController();
        c.addLightGroup("Kitchen");
        int hall = c.addLightGroup("Hall").getDeviceId();
        c.setSelectedDeviceId(b);
        boolean[] done = new boolean[1];
        // The callback only records success; the wait below polls it for up to 10 s.
        c.setDeviceGroups(List.of(hall), (id, ok, msg) -> done[0] = ok);
        waitFor(() -> done[0], 10000);
        // The rename goes straight to the database, keyed by the light's uuid hash.
        SqlUtil.updateName("" + mesh.getLight(0).getUuidHash(), "Porch");
        BTLightAplication.getInstance().saveSettings();

        MainActivity main = restart(controller).get();
        later.setInRange(true);
        linkBridge(main, mesh, 1);
        c = BTLightAplication.getInstance().getController();
        List<Device> lights = c.getDevices(20);
        assertEquals(2, lights.size());
        assertEquals(a, lights.get(0).getDeviceId());
        assertEquals("Porch", lights.get(0).getName());
        assertEquals("MeshLight", lights.get(1).getName());
        // Light b's membership list holds Hall in its first entry and 0 in the other three.
        assertEquals(List.of(hall, 0, 0, 0), ((SingleDevice) lights.get(1)).getGroupMembershipValues());
        List<Device> groups = c.getGroups();
        assertEquals("Kitchen", groups.get(0).getName());
        assertEquals(hall, groups.get(1).getDeviceId());
        // The next group id was restored too: a new group gets Hall's id plus one.
        assertEquals(hall + 1, c.addLightGroup("Den").getDeviceId());
        ((ListView) main.findViewById(R.id.lv_mesh_scan)).performItemClick(null, 0, 0);
        waitFor(later::isAssociated, 10000);
        // The newly associated light takes one more than the highest restored id, not a value from
        // the reset counter.
        assertEquals(Math.max(a, b) + 1, later.getDeviceId());
    }
}
