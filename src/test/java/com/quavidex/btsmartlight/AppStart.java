/*
 * Opens the app as a user would (splash, then consent, then main screen) and prints the visible
 * text of each screen to standard output. The only check is that one scanned light is listed after
 * linkBridge has run.
 */
package com.quavidex.btsmartlight;

import static com.quavidex.btsmartlight.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import com.calterex.mesh.MeshStandIn;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.PermissionsActivity;
import com.quavidex.btsmartlight.activity.SplashActivity;
import com.quavidex.btsmartlight.standin.BleLightStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a user opens it and prints each screen: mvn test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void show(Activity screen, View root) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(root, "  ");
    }

    private static void print(View v, String indent) {
        // An invisible view hides its whole subtree, so nothing under it is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // List rows are made from the adapter rather than read from child views, so every item
        // prints whether laid out or not. Each row is indented with an extra "- ".
        if (v instanceof ListView list) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "- ");
            }
        } else if (v instanceof TextView t) {
            // Check boxes and switches get " [on]" or " [off]" after their text, so they print
            // even with empty text. Other empty texts are skipped.
            String text = t.getText() + (v instanceof CompoundButton c ? (c.isChecked() ? " [on]" : " [off]") : "");
            if (!text.isEmpty()) {
                System.out.println(indent + t.getClass().getSimpleName() + ": " + text);
            }
        } else if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Builds the screen from the intent the previous screen started. getNextStartedActivity
        // takes that intent off the queue, so each call gets the next one.
        T screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    @Test
    public void start() {
        grantPermissions();
        bluetooth(true);
        BleLightStandIn light = new BleLightStandIn("C0:FF:EE:00:00:01");
        MeshStandIn mesh = new MeshStandIn(2);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, splash.findViewById(android.R.id.content));
        // Advances the clock 1.5 s so the splash screen starts the next screen.
        idleFor(1500);
        PermissionsActivity consent = next(splash, PermissionsActivity.class);
        show(consent, consent.findViewById(android.R.id.content));
        ((CheckBox) consent.findViewById(R.id.cb_user_agreement)).setChecked(true);
        consent.findViewById(R.id.btn_confirm).performClick();
        MainActivity main = next(consent, MainActivity.class);

        ListView bleScan = main.findViewById(R.id.lv_ble_scan);
        // Advertises again on each 200 ms poll until the scan list has one row, for up to 5 s.
        waitFor(() -> {
            light.advertise(-50);
            idleFor(200);
            return bleScan.getAdapter().getCount() == 1;
        }, 5000);
        linkBridge(main, mesh, 2);
        show(main, main.findViewById(R.id.content_frame));
        // There is still one scan row after linkBridge.
        assertEquals(1, bleScan.getAdapter().getCount());
    }
}
