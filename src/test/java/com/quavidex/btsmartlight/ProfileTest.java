/*
 * Tests the profile page on a BLE light and a mesh light, and the screens that create and delete
 * user profiles. The helpers read a tile's name by building its view from the adapter, read the
 * adapter's chosen position, tap list items, and fill in and save CreateProfileActivity. The first
 * test covers built-in tiles, colour and gradient profiles, name checks on save, each light's own
 * chosen profile, and deletion by long press. The second checks that brightness on the create
 * screen scales the picked colour for preview and save. The third checks the profile page after
 * the chosen last light leaves.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.ColorPageTest.*;
import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.CreateProfileActivity;
import com.quavidex.btsmartlight.activity.DeleteDialogActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.adapter.ProfileAdapter;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SqlUtil;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Profiles on a BLE light and a mesh light, creating and deleting a user profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * getView with a null convertView builds a fresh tile, so any position can be read whether or
     * not it is laid out.
     */
    private static String tile(AdapterView<?> grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.profile_name)).getText().toString();
    }

    /**
     * getChose gives the chosen tile position for the light selected in the strip.
     */
    private static int chosen(AdapterView<?> grid) {
        return ((ProfileAdapter) grid.getAdapter()).getChose();
    }

    private static void tap(AdapterView<?> list, int i) {
        list.performItemClick(null, i, i);
        idle();
    }

    /**
     * Picks purple, types the name and presses save; the returned screen is finishing only if the
     * save was accepted. Each call builds a new screen, so one intent can be reused.
     */
    private static CreateProfileActivity saveProfile(Intent intent, String name) {
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
        create.findViewById(R.id.tv_purple).performClick();
        ((EditText) create.findViewById(R.id.et_create_profile)).setText(name);
        create.findViewById(R.id.lay_base_right).performClick();
        return create;
    }

    @Test
    public void profilesSetColoursAndGradientsAndUserProfilesComeAndGo() {
        BleLightStandIn ble = new BleLightStandIn("C0:10:00:00:00:08");
        MeshStandIn mesh = new MeshStandIn(1);
        ActivityController<MainActivity> controller = withLights(ble, mesh);
        MainActivity main = controller.get();
        MeshStandIn.Light lamp = mesh.getLight(0);
        String meshId = lamp.getDeviceId() + "";
        String mac = ble.getAddress();

        menu(main, R.id.slide_menu_profile);
        AdapterView<?> grid = main.findViewById(R.id.gview_profile);
        AdapterView<?> strip = main.findViewById(R.id.listView_light);
        // The database outlives a test (static DatabaseHelper): other profiles may be listed before "Add".
        int tiles = grid.getAdapter().getCount();
        assertEquals(Arrays.asList("Rainbow", "Warm yellow", "White", "Fade", "Add"),
                Arrays.asList(tile(grid, 0), tile(grid, 1), tile(grid, 2), tile(grid, 3), tile(grid, tiles - 1)));

        // Mesh light (first in the strip): a colour profile.
        tap(grid, 2);
        // With the mesh light chosen, "White" sets all four lamp values to 255 and stores position
        // 2 as that light's profile.
        waitFor(() -> Arrays.equals(new int[]{255, 255, 255, 255}, lamp.getColour()), 5000);
        assertEquals(2, SqlUtil.queryDeviceProfile(meshId));

        // BLE light: colour profile, then the two gradients.
        tap(strip, 1);
        // Strip position 1 selects the BLE light; tile 1 sets its RGBW bytes, while tiles 0 and 3
        // set gradient numbers 0 and 3.
        tap(grid, 1);
        assertEquals("FBDC0100", rgbw(ble));
        tap(grid, 0);
        assertEquals(0, ble.getGradient());
        tap(grid, 3);
        assertEquals(3, ble.getGradient());

        // "+": empty and existing names refused, a new name saved for this light.
        tap(grid, tiles - 1);
        // An empty name shows the null toast and a used name the exist toast, and both keep the
        // screen open. "Mine" is saved and sends purple at full brightness to the BLE light, and a
        // second "Mine" is refused.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), add.getComponent().getClassName());
        CreateProfileActivity create = saveProfile(add, "");
        assertEquals(create.getString(R.string.toast_create_null), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertFalse(saveProfile(add, "White").isFinishing());
        assertEquals(create.getString(R.string.toast_create_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(saveProfile(add, "Mine").isFinishing());
        assertEquals("FF01FD00", rgbw(ble));
        assertFalse(saveProfile(add, "Mine").isFinishing());
        assertEquals(create.getString(R.string.toast_create_exist), ShadowToast.getTextOfLatestToast());

        // The page again: the grid shows the new profile, each light has its own chosen one.
        menu(main, R.id.slide_menu_profile);
        // Reopening the page rebuilds its views, so grid and strip are fetched again. "Mine" takes
        // Add's old position tiles - 1, so the count grows by one.
        grid = main.findViewById(R.id.gview_profile);
        strip = main.findViewById(R.id.listView_light);
        int mine = tiles - 1;
        assertEquals(tiles + 1, grid.getAdapter().getCount());
        assertEquals("Mine", tile(grid, mine));
        // The mesh light keeps White (2), while the BLE light has "Mine" chosen after the save.
        assertEquals(2, chosen(grid));
        tap(strip, 1);
        assertEquals(mine, chosen(grid));
        // Choosing another tile and then "Mine" sends purple again and stores Mine's position
        // under the BLE address.
        tap(grid, 1);
        tap(grid, mine);
        assertEquals("FF01FD00", rgbw(ble));
        assertEquals(mine, SqlUtil.queryDeviceProfile(mac));
        tap(strip, 0);
        assertEquals(2, chosen(grid));

        // Long press: a built-in is refused, a user profile goes through the delete dialog.
        AdapterView.OnItemLongClickListener longPress = grid.getOnItemLongClickListener();
        // A built-in profile is refused with a toast naming it and starts nothing; a user profile
        // opens DeleteDialogActivity instead.
        assertTrue(longPress.onItemLongClick(grid, null, 0, 0));
        assertEquals(main.getString(R.string.toast_delete_normal, "Rainbow"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(longPress.onItemLongClick(grid, null, mine, mine));
        DeleteDialogActivity delete = Robolectric.buildActivity(DeleteDialogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.delete_profile_detail, "Mine"),
                ((TextView) delete.findViewById(R.id.tv_detail)).getText().toString());
        // Confirming removes the profile's colour row, and after a resume the grid is back to its
        // starting count.
        delete.findViewById(R.id.tv_done).performClick();
        assertTrue(delete.isFinishing());
        assertNull(SqlUtil.queryRgb("Mine"));
        controller.pause().resume();
        idle();
        assertEquals(tiles, grid.getAdapter().getCount());
    }

    @Test
    public void brightnessScalesThePickedColourOnceForPreviewAndSave() {
        MainActivity main = startMain().get();
        BleLightStandIn ble = AutoOnOffTest.connect(main, "C0:10:00:00:00:09");
        // The create screen is opened straight from an intent carrying the light's address and a
        // not-mesh flag.
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class,
                new Intent().putExtra("com.quavidex.btsmartlight.intent.profile.light.name", ble.getAddress())
                        .putExtra("com.quavidex.btsmartlight.intent.profile.light.ismesh", false)).setup().get();
        SeekBar bar = create.findViewById(R.id.sb_bright);
        create.findViewById(R.id.tv_purple).performClick();
        // Brightness 50 of 100 scales the purple bytes: FF becomes 7F and FD becomes 7E. Going to
        // 0 sends black, and back to 50 gives the same values, so scaling starts from the picked
        // colour each time.
        slide(bar, 50);
        assertEquals("7F007E00", rgbw(ble));
        slide(bar, 0);
        assertEquals("00000000", rgbw(ble));
        slide(bar, 50);
        assertEquals("7F007E00", rgbw(ble));
        EditText name = create.findViewById(R.id.et_create_profile);
        // "White" is taken, so both saves are refused and the light's colour is not scaled again.
        name.setText("White");
        create.findViewById(R.id.lay_base_right).performClick();
        create.findViewById(R.id.lay_base_right).performClick();
        assertEquals("7F007E00", rgbw(ble));
        name.setText("Half purple");
        // The saved colour is the scaled RGB in lower-case hex, without the white byte.
        create.findViewById(R.id.lay_base_right).performClick();
        assertTrue(create.isFinishing());
        assertEquals("7f007e", SqlUtil.queryRgb("Half purple"));
    }

    @Test
    public void whenTheChosenLastLightLeavesTheFirstIsChosen() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Strip position 1 is chosen before ClockTest.lastLeaves makes the last light leave. Tile
        // 1 is then applied to the light it returns, so that light must now be the chosen one.
        BleLightStandIn[] lights = {AutoOnOffTest.connect(main, "C0:10:00:00:00:0B"), AutoOnOffTest.connect(main, "C0:10:00:00:00:0C")};
        menu(main, R.id.slide_menu_profile);
        tap(main.findViewById(R.id.listView_light), 1);
        BleLightStandIn left = ClockTest.lastLeaves(controller, lights);
        tap(main.findViewById(R.id.gview_profile), 1);
        assertEquals("FBDC0100", rgbw(left));
    }
}
