/*
 * Drives the mesh groups screen end to end under Robolectric. A two-light mesh is set up and a
 * group is added through the controller, then the screen is opened from the main screen's group
 * list. The static helpers read rows, tick states, the select label and dialogs for the single
 * test. That test edits membership, renames the group and a light, queries a light through its
 * long-press menu, opens a light's settings, removes a light and finally deletes the group. The
 * controller, mesh lights and database carry over between steps, so later asserts rest on earlier
 * changes: the reopened screen lists one ticked light only because membership was saved and a
 * light was removed.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.DeviceSettingActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.MeshGroupsActivity;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mesh groups screen. */
@RunWith(RobolectricTestRunner.class)
public class MeshGroupsTest {
    /**
     * Positions of the items in a light's long-press menu, in the order clickOnItem expects; these
     * must follow any change to that menu's order.
     */
    private static final int REMOVE = 0, FIRMWARE = 1, MODELS = 2, RENAME = 3;

    /**
     * Robolectric only records the intent a tap starts, so the group screen is built from that
     * intent by hand; idle() then lets posted work finish before the screen is read.
     */
    private static MeshGroupsActivity open(MainActivity main) {
        ListView groups = main.findViewById(R.id.lv_mesh_groups);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        MeshGroupsActivity screen = Robolectric.buildActivity(MeshGroupsActivity.class, next).setup().get();
        idle();
        return screen;
    }

    /**
     * The lights list is the root view of the fragment tagged "lightsfrag"; the cast fails if that
     * root stops being a ListView.
     */
    private static ListView rows(MeshGroupsActivity screen) {
        return (ListView) screen.getFragmentManager().findFragmentByTag("lightsfrag").getView();
    }

    /**
     * getChildAt counts laid-out children, so a row index equals an adapter position only while
     * the list is shown from its top.
     */
    private static boolean ticked(MeshGroupsActivity screen, int row) {
        return ((CheckBox) rows(screen).getChildAt(row).findViewById(R.id.cb_device)).isChecked();
    }

    private static String label(MeshGroupsActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_all)).getText().toString();
    }

    /** Long-presses a light and picks an item of its menu. */
    private static void menu(MeshGroupsActivity screen, int row, int item) {
        // The assert fails if the long press is not handled; the menu is taken to be the latest
        // alert dialog.
        assertTrue(rows(screen).getChildAt(row).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * True while any shown ProgressDialog is still visible; used to wait until group updates and
     * queries end.
     */
    private static boolean busy() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /**
     * Returns "" while a progress dialog is up or no alert shows, so a waitFor on it only matches
     * once the reply alert has replaced the waiting dialog.
     */
    private static String shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !busy() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    /**
     * The rename prompt is the latest alert; its view is the EditText, and the positive button
     * submits the typed name.
     */
    private static void rename(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void groupScreenEditsMembershipRenamesQueriesAndRemoves() {
        ActivityController<MainActivity> mainCtl = startMain();
        MainActivity main = mainCtl.get();
        MeshStandIn mesh = new MeshStandIn(2);
        associateAll(main, mesh, 2);
        DeviceController c = BTLightAplication.getInstance().getController();
        // The group id is kept so each light's first group slot can be compared with it later.
        int group = c.addLightGroup("Kitchen").getDeviceId();
        // Pausing and resuming the main screen reloads its lists, so the new group is row 0 when
        // open() taps it.
        mainCtl.pause().resume();
        idle();

        MeshGroupsActivity screen = open(main);
        EditText name = screen.findViewById(R.id.et_group_name);
        assertEquals("Kitchen", name.getText().toString());
        assertEquals(2, rows(screen).getAdapter().getCount());
        assertFalse(ticked(screen, 0) || ticked(screen, 1));
        assertEquals("Select all", label(screen));
        // Done with nothing changed only shows the no-changes toast and sends nothing.
        screen.findViewById(R.id.btn_done).performClick();
        assertEquals(screen.getString(R.string.group_no_changes), ShadowToast.getTextOfLatestToast());

        // A blank name is refused with a toast and the field falls back to the saved name;
        // "Lounge" is then stored on the controller's group at IME done, with no Done press.
        name.setText(" ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(screen.getString(R.string.devicename_null), ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen", name.getText().toString());
        name.setText("Lounge");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Lounge", c.getGroups().get(0).getName());

        TextView all = screen.findViewById(R.id.tv_all);
        // The label toggles: the first click ticks both lights and reads "Select none", the second
        // clears both and reads "Select all".
        all.performClick();
        idle();
        assertTrue(ticked(screen, 0) && ticked(screen, 1));
        assertEquals("Select none", label(screen));
        all.performClick();
        idle();
        assertFalse(ticked(screen, 0) || ticked(screen, 1));
        assertEquals("Select all", label(screen));
        // A third click ticks both again, and Done now sends the membership; a progress dialog
        // shows until the success toast.
        all.performClick();
        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(busy());
        waitFor(() -> screen.getString(R.string.group_update_ok).equals(ShadowToast.getTextOfLatestToast()) && !busy(), 20000);
        // After the update, each mesh light holds the group in slot 0 and each controller light
        // lists it as its only membership.
        List<Device> lights = c.getDevices(1);
        for (int i = 0; i < 2; i++) {
            assertEquals(group, mesh.getLight(i).getGroups()[0]);
            assertEquals(List.of(group), ((SingleDevice) lights.get(i)).getGroupMembership());
        }

        // Each query shows a waiting dialog and then an alert with the reply; the expected texts
        // are matched exactly as the screen builds them.
        menu(screen, 0, FIRMWARE);
        waitFor(() -> shown().equals(screen.getString(R.string.dialog_waiting) + " 1.2"), 10000);
        menu(screen, 0, MODELS);
        waitFor(() -> shown().contains("Vendor ID: 0x0A12\nProduct ID: 0x0101\nVersion number: 00.01.00.02"), 10000);
        // Both rows are ticked here, so one click clears them on screen and the label reads
        // "Select all" again.
        all.performClick();
        idle();
        assertEquals("Select all", label(screen));

        // A blank light name is refused; then row 1 is named "Desk". Row order need not follow
        // mesh order, so the renamed light is found by id, and gone is the mesh index of that
        // light.
        menu(screen, 1, RENAME);
        rename(" ");
        assertEquals(screen.getString(R.string.devicename_null), ShadowToast.getTextOfLatestToast());
        menu(screen, 1, RENAME);
        rename("Desk");
        Device desk = c.getDevices(1).stream().filter(d -> d.getName().equals("Desk")).findFirst().get();
        int gone = mesh.getLight(0).getDeviceId() == desk.getDeviceId() ? 0 : 1;
        // Tapping a row opens DeviceSettingActivity with the light's id and name as extras.
        rows(screen).performItemClick(rows(screen).getChildAt(1), 1, 1);
        Intent setting = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals(desk.getDeviceId(), setting.getIntExtra("KEY_MESH_DEVICEID", 0));
        assertEquals("Desk", setting.getStringExtra("KEY_MESH_NAME"));

        // Removal needs the confirm button; the loop keeps the mesh advertising until the screen
        // finishes, after which that light is no longer associated and one light remains.
        menu(screen, 1, REMOVE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            mesh.advertise();
            return screen.isFinishing();
        }, 10000);
        assertFalse(mesh.getLight(gone).isAssociated());
        assertEquals(1, c.getDevices(1).size());

        // The reopened screen shows the remaining light ticked, because its membership was saved
        // before.
        MeshGroupsActivity again = open(main);
        assertEquals(1, rows(again).getAdapter().getCount());
        assertTrue(ticked(again, 0));
        assertEquals("Select none", label(again));
        // With the link dropped, the firmware query ends without a reply and only the waiting-text
        // toast is left.
        idleFor(1000);
        mesh.dropLink();
        menu(again, 0, FIRMWARE);
        waitFor(() -> !busy(), 10000);
        assertEquals(again.getString(R.string.dialog_waiting), ShadowToast.getTextOfLatestToast());

        // Deleting the group closes the screen, removes it from the controller and clears the
        // remaining light's membership.
        again.findViewById(R.id.tv_delete).performClick();
        assertTrue(again.isFinishing());
        assertTrue(c.getGroups().isEmpty());
        assertTrue(((SingleDevice) c.getDevices(1).get(0)).getGroupMembership().isEmpty());
    }
}
