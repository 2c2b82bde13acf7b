package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.SkillsActivity;
import com.quavidex.btsmartlight.fragment.*;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.slidingmenu.lib.SlidingMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu; then the open/close rules MainActivity rests on. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Casts without checking, so an id that is missing or is not a TextView fails the test with an
     * exception, not an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The fragment now in content_frame, which is the page the menu last switched to.
     */
    private static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * All three events share down time t, so the menu sees one gesture: down at y 200, then move
     * and up at (toX, toY) 50 and 100 ms later.
     */
    private static void drag(SlidingMenu menu, float fromX, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets the menu's reaction to the gesture run before the caller asserts.
        idle();
    }

    @Test
    public void menuListsEntriesConnectionStateAndSwitchesPages() {
        // Set before startMain so that the list is built with the third choice, index 2, marked as
        // selected.
        SharePreferecnceUtil.setShakeType("com.quavidex.btsmartlight.shake.seven");
        MainActivity main = startMain().get();
        SlidingMenu menu = main.getSlidingMenu();
        assertFalse(menu.isMenuShowing());
        // The left button in the page's title bar is what opens the menu here.
        page(main).getView().findViewById(R.id.lay_base_left).performClick();
        idle();
        assertTrue(menu.isMenuShowing());

        // The Connect entry is a ViewGroup whose first child holds its label, so text() cannot
        // read it.
        assertEquals("Connect", ((TextView) ((ViewGroup) main.findViewById(R.id.slide_menu_connect)).getChildAt(0)).getText());
        assertEquals("No light connected", text(menu, R.id.slide_menu_state));
        String[] entries = {text(menu, R.id.slide_menu_color), text(menu, R.id.slide_menu_profile),
                text(menu, R.id.slide_menu_open), text(menu, R.id.slide_menu_close), text(menu, R.id.slide_menu_clock),
                text(menu, R.id.user_agreement), text(menu, R.id.slide_menu_exit), text(menu, R.id.tv_version)};
        assertArrayEquals(new String[]{"Colour", "Profile", "Auto-on when connected", "Auto-off when disconnected",
                "Clock", "User agreement", "Exit", "Version 1.0.0"}, entries);
        ListView shake = main.findViewById(R.id.listview_shark);
        String[] choices = new String[3];
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter build a fresh row, so this checks the adapter's
            // output itself; only the row at index 2 may show img_chose.
            View row = shake.getAdapter().getView(i, null, shake);
            choices[i] = text(row, R.id.tv_title);
            assertEquals(i == 2, row.findViewById(R.id.img_chose).getVisibility() == View.VISIBLE);
        }
        assertArrayEquals(new String[]{"Shake: nothing", "Shake: random colour", "Shake: seven colours"}, choices);

        BleLightStandIn light = new BleLightStandIn("C0:11:22:33:44:51");
        ListView scan = main.findViewById(R.id.lv_ble_scan);
        // The light advertises again on each round, with 200 ms of looper time in between, until
        // the scan list holds exactly one entry or 5 s pass.
        waitFor(() -> {
            light.advertise(-50);
            idleFor(200);
            return scan.getAdapter().getCount() == 1;
        }, 5000);
        scan.performItemClick(scan.getAdapter().getView(0, null, scan), 0, 0);
        // Connection is seen on the light's side first; the idle then lets the menu label update
        // on the main looper.
        waitFor(light::isConnected, 5000);
        idle();
        assertEquals("Connected", text(menu, R.id.slide_menu_state));

        // Each row gives the entry to click, the expected page class, and the expected title, or
        // null where no title is checked. Connect comes last, and the final assertion relies on
        // that.
        Object[][] pages = {
                {R.id.slide_menu_color, ColorFragment.class, "Colour"},
                {R.id.slide_menu_profile, ProfileFragment.class, "Profile"},
                {R.id.slide_menu_open, LightAutoOnConnectedFragment.class, "Auto-on when connected"},
                {R.id.slide_menu_close, LightAutoOffDisConnectedFragment.class, "Auto-off when disconnected"},
                {R.id.slide_menu_clock, ClockFragment.class, null},
                {R.id.slide_menu_connect, DeviceConnectFragment.class, "Connect"}};
        for (Object[] p : pages) {
            // Reopened on each round because every entry click is expected to close the menu.
            menu.showMenu();
            idle();
            main.findViewById((Integer) p[0]).performClick();
            idle();
            assertFalse(menu.isMenuShowing());
            assertEquals(p[1], page(main).getClass());
            if (p[2] != null) {
                assertEquals(p[2], text(page(main).getView(), R.id.tv_base_title));
            }
        }
        // Clears earlier starts so that getNextStartedActivity returns the activity started by
        // this click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.user_agreement).performClick();
        assertEquals(SkillsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The user agreement starts an activity but leaves the current page in place.
        assertEquals(DeviceConnectFragment.class, page(main).getClass());
    }

    @Test
    public void dragOpensAndClosesMenuWithOverlayOnlyWhileOpen() {
        MainActivity main = startMain().get();
        SlidingMenu menu = main.getSlidingMenu();
        View overlay = main.findViewById(R.id.img_transparent);
        // Layout has run by now; a zero width would make every drag coordinate below meaningless.
        int width = menu.getWidth();
        assertTrue(width > 0);
        assertEquals(View.GONE, overlay.getVisibility());
        drag(menu, width / 2f, width / 2f, 300);        // vertical move: nothing
        assertFalse(menu.isMenuShowing());
        drag(menu, width / 2f, width / 2f - 100, 200);  // left drag on a closed menu: nothing
        assertFalse(menu.isMenuShowing());
        TextView state = main.findViewById(R.id.slide_menu_state);
        // Blanked so that the next assertion proves the opening gesture rewrote the label.
        state.setText("");
        drag(menu, width / 2f, width / 2f + 100, 200);  // right drag anywhere (full screen mode)
        assertTrue(menu.isMenuShowing());
        assertEquals("No light connected", state.getText().toString());  // opening refreshes the label
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // At width - 5 the touch lands on the strip of content still visible beside the open menu.
        drag(menu, width - 5, width - 5, 200);          // tap on the visible strip of the content
        assertFalse(menu.isMenuShowing());
        assertEquals(View.GONE, overlay.getVisibility());
        // The left drag below starts from an open menu, unlike the one at the start of this test.
        menu.showMenu();
        drag(menu, width / 2f, width / 2f - 100, 200);  // left drag closes
        assertFalse(menu.isMenuShowing());
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
