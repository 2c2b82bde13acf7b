/*
 * Tests shake handling end to end. Accelerometer events go to registered listeners through
 * Robolectric's SensorManager shadow, the foreground task is set through the ActivityManager
 * shadow, and the shake mode is chosen from the side menu list. Every MediaPlayer created is kept,
 * so each played shake sound can be counted and checked. The first test checks that one shake
 * sends the same colour to two BLE lights and a mesh light, plus the seven-colour and random
 * modes. The second checks readings that send nothing.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.AutoOnOffTest.connect;
import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.Constants;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Shake. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    /**
     * Colours a seven-colour shake may send, written as the RGB hex that the BLE colour bytes are
     * formatted into.
     */
    private static final List<String> PALETTE = List.of("FFFF00", "FE0100", "0001FE", "00FF01", "00FFFF", "FF01FD", "FF6700");
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Every MediaPlayer reports a 500 ms duration, and each one created is added to players in
     * creation order.
     */
    @Before
    public void sound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Sets a single running task whose top activity lies in pkg; the second test shows a shake is
     * ignored while another package is on top.
     */
    private static void front(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Top");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * Builds an accelerometer event from x, y and z, hands it to the listeners and idles so the
     * sends it starts are done.
     */
    private static void accel(float x, float y, float z) {
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build());
        idle();
    }

    /** Side menu shake list: 0 none, 1 random, 2 seven. */
    private static void choose(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.listview_shark)).performItemClick(null, position, position);
    }

    @Test
    public void shakeSendsOneColourToBleAndMeshLightsAndPlaysTheSound() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connect(main, "A4:C1:38:5A:00:01");
        BleLightStandIn other = connect(main, "A4:C1:38:5A:00:03");
        MeshStandIn mesh = new MeshStandIn(1);
        associateAll(main, mesh, 1);
        MeshStandIn.Light lamp = mesh.getLight(0);
        front(app().getPackageName());
        choose(main, 2);
        assertEquals(Constants.SHAKE_SEVEN, SharePreferecnceUtil.getShakeType());

        // A reading of x 15 with z 9.8 sends one palette colour with a zero fourth byte to both
        // BLE lights, and 255 plus that RGB to the lamp.
        accel(15, 0, 9.8f);
        byte[] c = light.getColor();
        assertTrue(PALETTE.contains(String.format("%02X%02X%02X", c[0], c[1], c[2])));
        assertEquals(0, c[3]);
        assertArrayEquals(c, other.getColor());
        // & 255 turns the signed colour bytes into 0 to 255, the lamp's value range.
        int[] seven = {255, c[0] & 255, c[1] & 255, c[2] & 255};
        waitFor(() -> Arrays.equals(seven, lamp.getColour()), 5000);
        assertEquals(R.raw.shake, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The reading right after the shake adds no frame, even after 1.5 s of idle time. The next
        // reading then sends a different palette colour to both BLE lights and the lamp.
        int frames = light.getFrames().size();
        accel(0, 0, 9.8f);
        idleFor(1500);
        assertEquals(frames, light.getFrames().size());
        accel(0, 0, 9.8f);
        byte[] next = light.getColor();
        assertFalse(Arrays.equals(c, next));
        assertArrayEquals(next, other.getColor());
        int[] second = {255, next[0] & 255, next[1] & 255, next[2] & 255};
        waitFor(() -> Arrays.equals(second, lamp.getColour()), 5000);

        idleFor(1500);
        // In random mode a shake adds one frame: frames + 2 counts this send and the one before.
        // Each send has created a player, giving three.
        choose(main, 1);
        assertEquals(Constants.SHAKE_RANDOM, SharePreferecnceUtil.getShakeType());
        accel(15, 0, 9.8f);
        assertEquals(frames + 2, light.getFrames().size());
        assertEquals(3, players.size());
        waitFor(() -> !Arrays.equals(second, lamp.getColour()), 5000);
    }

    @Test
    public void shakeIsIgnoredBelowTheThresholdOutOfFrontOrWithNoChoice() {
        MainActivity main = startMain().get();
        BleLightStandIn light = connect(main, "A4:C1:38:5A:00:02");
        int frames = light.getFrames().size();
        choose(main, 2);
        front(app().getPackageName());
        accel(0, 0, 9.8f);
        // A y reading of 12, any reading while another package is on top, and any reading in mode
        // none all send nothing and play no sound. Back in seven-colour mode, one shake adds
        // exactly one frame.
        accel(0, 12, 9.8f);
        front("com.other.app");
        accel(15, 0, 9.8f);
        front(app().getPackageName());
        choose(main, 0);
        assertEquals(Constants.SHAKE_NONE, SharePreferecnceUtil.getShakeType());
        accel(0, 0, 9.8f);
        assertEquals(frames, light.getFrames().size());
        assertTrue(players.isEmpty());
        choose(main, 2);
        accel(15, 0, 9.8f);
        assertEquals(frames + 1, light.getFrames().size());
    }
}
