/*
 * Walks the first launch from the splash screen through consent and the agreement page. It then
 * checks that after consent is confirmed, the splash screen goes straight to MainActivity.
 * splashThen builds a new splash screen each time and returns where it went, so one test can
 * launch repeatedly while storage carries over.
 */
package com.quavidex.btsmartlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.PermissionsActivity;
import com.quavidex.btsmartlight.activity.SkillsActivity;
import com.quavidex.btsmartlight.activity.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch and consent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Intent splashThen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // At 1400 ms nothing has been started; 200 ms more must finish the splash and start the
        // next screen, so the hand-off falls in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstRunAsksConsentThenLaterLaunchesGoStraightToMain() {
        Intent next = splashThen();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        PermissionsActivity consent = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        Button confirm = consent.findViewById(R.id.btn_confirm);
        CheckBox box = consent.findViewById(R.id.cb_user_agreement);
        // Confirm is enabled only while the agreement box is checked, and turns off again when the
        // box is cleared.
        assertFalse(confirm.isEnabled());
        box.setChecked(true);
        assertTrue(confirm.isEnabled());
        box.setChecked(false);
        assertFalse(confirm.isEnabled());

        consent.findViewById(R.id.user_agreement).performClick();
        Intent agreement = shadowOf(consent).getNextStartedActivity();
        assertEquals(SkillsActivity.class.getName(), agreement.getComponent().getClassName());
        // The title extra carries the agreement string, and the page loads the bundled HTML from
        // assets.
        assertEquals(consent.getString(R.string.user_agree), agreement.getStringExtra("title"));
        SkillsActivity page = Robolectric.buildActivity(SkillsActivity.class, agreement).setup().get();
        assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) page.findViewById(R.id.wv_skills)).getLastLoadedUrl());

        consent.findViewById(R.id.btn_unconfirm).performClick();
        assertTrue(consent.isFinishing());
        // Declining finishes the consent screen and stores nothing, so the next launch still asks.
        assertEquals(PermissionsActivity.class.getName(), splashThen().getComponent().getClassName());

        // A second consent screen, built without the splash intent, confirms once the box is
        // checked.
        PermissionsActivity again = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ((CheckBox) again.findViewById(R.id.cb_user_agreement)).setChecked(true);
        again.findViewById(R.id.btn_confirm).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Confirmed consent persists, so the splash goes straight to main.
        assertEquals(MainActivity.class.getName(), splashThen().getComponent().getClassName());
    }
}
