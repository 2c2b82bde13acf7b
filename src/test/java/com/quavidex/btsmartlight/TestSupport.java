package com.quavidex.btsmartlight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The system's part of a run, played for the tests: permissions, Bluetooth state, time. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Switches the adapter and plays the system's state broadcast that Robolectric leaves out. */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    /** Consent given, permissions granted, Bluetooth on, MainActivity up with its services bound. */
    public static ActivityController<MainActivity> startMain() {
        SharePreferecnceUtil.setPermissionConfirm();
        grantPermissions();
        bluetooth(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, letting background threads and timers work in real time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The Connect page's scan finds the bridge; after the 10 s scan the mesh service links it and the lights show in the mesh scan list. */
    public static void linkBridge(MainActivity main, MeshStandIn mesh, int lights) {
        mesh.advertise();
        idleFor(10500);
        waitFor(() -> {
            mesh.advertise();
            return mesh.isLinked() && ((ListView) main.findViewById(R.id.lv_mesh_scan)).getAdapter().getCount() == lights;
        }, 10000);
    }

    /** One-key add associates every mesh light in the scan list. */
    public static void associateAll(MainActivity main, MeshStandIn mesh, int lights) {
        linkBridge(main, mesh, lights);
        main.findViewById(R.id.btn_onekeyadd).performClick();
        waitFor(() -> ((ListView) main.findViewById(R.id.lv_mesh_devices)).getAdapter().getCount() == lights, 20000);
    }
}
