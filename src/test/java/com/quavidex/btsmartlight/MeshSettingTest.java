/*
 * Tests the mesh light settings screen and the controller's group assignment rules it rests on.
 * The first test opens settings from the main screen's device list, then renames a light and
 * creates a group through CreateGroupActivity. It assigns that group, removes an answering light
 * that confirms by advertising again, and drops a silent light after a timeout. The second test
 * calls setDeviceGroups directly with a listener that records each result and the light's slot
 * values at that moment. It checks the slot limit, the no-change shortcut, slot reuse and the
 * timeout. Controller, mesh and database state carry over from step to step in each test.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.CreateGroupActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.MeshSettingActivity;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.GroupListener;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Mesh light settings, and the group assignment rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeshSettingTest {

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void renameGroupAndRemoveConfirmedOrTimedOut() {
        ActivityController<MainActivity> mc = startMain();
        MainActivity main = mc.get();
        MeshStandIn mesh = new MeshStandIn(2);
        associateAll(main, mesh, 2);
        DeviceController c = BTLightAplication.getInstance().getController();
        ListView list = main.findViewById(R.id.lv_mesh_devices);
        list.performItemClick(null, 0, 0);
        Intent first = shadowOf(main).getNextStartedActivity();
        // The tapped row's id tells which mesh light is under test, since list order need not
        // match mesh order.
        int id = first.getIntExtra("KEY_MESH_DEVICEID", 0);
        MeshStandIn.Light light = mesh.getLight(0).getDeviceId() == id ? mesh.getLight(0) : mesh.getLight(1);
        MeshStandIn.Light other = light == mesh.getLight(0) ? mesh.getLight(1) : mesh.getLight(0);
        ActivityController<MeshSettingActivity> sc = Robolectric.buildActivity(MeshSettingActivity.class, first).setup();
        MeshSettingActivity s = sc.get();

        // A blank name is refused and the stored name stays "MeshLight"; the database row is
        // looked up by the light's uuid hash.
        EditText name = s.findViewById(R.id.et_device_name);
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(s.getString(R.string.devicename_null), toast());
        assertEquals("MeshLight", SqlUtil.queryDevice("" + light.getUuidHash()).getName());
        name.setText("Desk");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Desk", ((TextView) s.findViewById(R.id.tv_base_title)).getText().toString());
        assertEquals("Desk", SqlUtil.queryDevice("" + light.getUuidHash()).getName());
        assertEquals("Desk", c.getDevice(id).getName());

        // A blank group name shows a toast, keeps the create screen open and adds no group.
        s.findViewById(R.id.lay_create_group).performClick();
        CreateGroupActivity cg = Robolectric.buildActivity(CreateGroupActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        EditText groupName = cg.findViewById(R.id.et_group_name);
        groupName.setText(" ");
        cg.findViewById(R.id.lay_base_right).performClick();
        assertEquals(s.getString(R.string.devicename_null), toast());
        assertFalse(cg.isFinishing());
        assertTrue(c.getGroups().isEmpty());
        groupName.setText("Kitchen");
        cg.findViewById(R.id.lay_base_right).performClick();
        assertTrue(cg.isFinishing());
        int group = c.getGroups().get(0).getDeviceId();
        assertEquals("Kitchen", c.getGroups().get(0).getName());

        // The resume reloads the settings screen: the title and name field keep "Desk", and the
        // new group is row 0 of lv_groups.
        sc.pause().resume();
        assertEquals("Desk", ((TextView) s.findViewById(R.id.tv_base_title)).getText().toString());
        assertEquals("Desk", name.getText().toString());
        ((ListView) s.findViewById(R.id.lv_groups)).performItemClick(null, 0, 0);
        waitFor(s::isFinishing, 10000);
        assertEquals(s.getString(R.string.group_update_ok), toast());
        assertEquals(group, light.getGroups()[0]);
        assertEquals(List.of(group), ((SingleDevice) c.getDevice(id)).getGroupMembership());

        // Remove: the reset light advertises again, which confirms the removal.
        mc.pause().resume();
        // The grouped light no longer shows in the main device list, so the only row is the other
        // light.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent second = shadowOf(main).getNextStartedActivity();
        int otherId = other.getDeviceId();
        MeshSettingActivity s2 = Robolectric.buildActivity(MeshSettingActivity.class, second).setup().get();
        // tv_disconnect starts removal; the mesh advertises on each poll until the screen
        // finishes, after which the light is gone from the controller and the database.
        s2.findViewById(R.id.tv_disconnect).performClick();
        waitFor(() -> {
            mesh.advertise();
            return s2.isFinishing();
        }, 10000);
        assertFalse(other.isAssociated());
        assertNull(c.getDevice(otherId));
        assertNull(SqlUtil.queryDevice("" + otherId));

        // A light that does not answer is removed locally after 10 s (grouped, it is reached by its first intent).
        light.setInRange(false);
        // The first intent is reused to reach the grouped light. The screen is still open at 9.5 s
        // and has finished by 10.5 s. The light stays associated on the mesh side because it never
        // answered.
        MeshSettingActivity s3 = Robolectric.buildActivity(MeshSettingActivity.class, first).setup().get();
        s3.findViewById(R.id.tv_disconnect).performClick();
        idleFor(9500);
        assertFalse(s3.isFinishing());
        assertNotNull(c.getDevice(id));
        idleFor(1000);
        assertTrue(s3.isFinishing());
        assertNull(c.getDevice(id));
        assertTrue(light.isAssociated());
        mc.pause().resume();
        // After the reload both lights are gone from the list: one removed by the mesh, one
        // dropped locally.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void groupAssignmentChecksSlotsChangesAcksAndTimeout() {
        // One light and five groups; the lists passed below name groups by ids 1 to 5.
        MainActivity main = startMain().get();
        MeshStandIn mesh = new MeshStandIn(1);
        MeshStandIn.Light light = mesh.getLight(0);
        associateAll(main, mesh, 1);
        DeviceController c = BTLightAplication.getInstance().getController();
        for (String g : new String[]{"a", "b", "c", "d", "e"}) {
            c.addLightGroup(g);
        }
        int id = light.getDeviceId();
        // setDeviceGroups takes no device, so the light is chosen first through
        // setSelectedDeviceId.
        c.setSelectedDeviceId(id);
        SingleDevice device = (SingleDevice) c.getDevice(id);
        List<String> results = new ArrayList<>();
        List<List<Integer>> slotsAtResult = new ArrayList<>();
        // Each result is recorded as "ok msg" with a snapshot of the slot values at that moment,
        // so later asserts see the slots as they were when reported.
        GroupListener listener = (d, ok, msg) -> {
            results.add(ok + " " + msg);
            slotsAtResult.add(device.getGroupMembershipValues());
        };

        // Five groups exceed the four slots: the result is a failure whose message names 4, and
        // getNumGroupIndices reports 4.
        c.setDeviceGroups(List.of(1, 2, 3, 4, 5), listener);
        waitFor(() -> results.size() == 1, 10000);
        assertEquals("false " + main.getString(R.string.group_max_fail) + " 4 " + main.getString(R.string.groups),
                results.get(0));
        assertEquals(4, device.getNumGroupIndices());

        // Two groups give slots [1, 2, 0, 0]; 21 s of further idle time brings no second result,
        // so a finished update does not also time out.
        c.setDeviceGroups(List.of(1, 2), listener);
        waitFor(() -> results.size() == 2, 10000);
        assertEquals("true " + main.getString(R.string.group_update_ok), results.get(1));
        assertEquals(List.of(1, 2, 0, 0), slotsAtResult.get(1));
        idleFor(21000);
        assertEquals(2, results.size());

        // The same set in another order is reported as no change at once, with no wait.
        c.setDeviceGroups(List.of(2, 1), listener);
        assertEquals("true " + main.getString(R.string.group_no_changes), results.get(2));

        // Group 1 leaves its slot to the new group 3; group 2's slot is emptied.
        c.setDeviceGroups(List.of(3), listener);
        waitFor(() -> results.size() == 4, 10000);
        assertEquals(List.of(3, 0, 0, 0), slotsAtResult.get(3));
        assertEquals("[3, 0, 0, 0]", Arrays.toString(light.getGroups()));

        // The light is out of range, so there is no result at 19 s and a timeout at 20.5 s: the
        // limit lies between those times.
        light.setInRange(false);
        c.setDeviceGroups(List.of(4), listener);
        idleFor(19000);
        assertEquals(4, results.size());
        idleFor(1500);
        assertEquals("false " + main.getString(R.string.group_timeout), results.get(4));
    }
}
