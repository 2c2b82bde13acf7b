/*
 * Checks the two ways the app shuts down: the exit dialog opened from the menu, where cancel
 * closes only the dialog, and a locale-change broadcast. Both paths end in assertAllClosed.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.quavidex.btsmartlight.activity.ExitDialogActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.MeshGroupsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Exit from the menu, and a locale change. Both finish every tracked activity and unbind the BLE service. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private static void assertAllClosed(Activity... tracked) {
        for (Activity a : tracked) {
            assertTrue(a.isFinishing());
        }
        // Beyond each activity finishing, the static service field must be cleared and Robolectric
        // must record the application's service connection as unbound.
        assertNull(BTLightAplication.mBleService);
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(BTLightAplication.onServicecon));
    }

    @Test
    public void exitDialogCancelClosesItExitClosesTheApp() {
        MainActivity main = startMain().get();
        // Clears earlier starts so the next started intent is the one fired by the exit entry.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.slide_menu_exit).performClick();
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitDialogActivity.class.getName(), dialog.getComponent().getClassName());

        // Two dialogs are built from the same intent, one per button, since cancel finishes the
        // first.
        ExitDialogActivity cancel = Robolectric.buildActivity(ExitDialogActivity.class, dialog).setup().get();
        cancel.findViewById(R.id.tv_cancel).performClick();
        assertTrue(cancel.isFinishing());
        assertFalse(main.isFinishing());
        // Cancel leaves the BLE service bound.
        assertNotNull(BTLightAplication.mBleService);

        ExitDialogActivity exit = Robolectric.buildActivity(ExitDialogActivity.class, dialog).setup().get();
        exit.findViewById(R.id.tv_exit).performClick();
        assertAllClosed(exit, main);
    }

    @Test
    public void localeChangeClosesEveryTrackedActivity() {
        MainActivity main = startMain().get();
        MeshGroupsActivity groups = Robolectric.buildActivity(MeshGroupsActivity.class).setup().get();
        assertFalse(main.isFinishing() || groups.isFinishing());
        assertNotNull(BTLightAplication.mBleService);
        // The broadcast goes to the application context and is delivered once the looper idles.
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertAllClosed(main, groups);
    }
}
