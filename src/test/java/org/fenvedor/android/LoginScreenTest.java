/*
 * Opens PoketicOnlineLoginActivity from a real GameActivity tap. It checks that a bad attempt id,
 * an unknown game version or bad manifest settings each show the not-configured dialog. It also
 * checks that the bug-report entry either opens a page or, when no activity can show that page,
 * gives its address in a dialog.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.fenvedor.stubs.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in screen's checks of its settings and its bug-report entry. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * Each call builds a fresh GameActivity and taps red, so each request carries a new current
     * attempt.
     */
    private static Intent request() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        return Screens.tapForResult(game, "PLAY RED ONLINE");
    }

    /**
     * Expects the dialog title, a neutral bug-report button and no sign-in button, and that
     * confirming the dialog finishes the screen.
     */
    private static void assertNotConfigured(Intent intent) {
        PoketicOnlineLoginActivity login =
            Robolectric.buildActivity(PoketicOnlineLoginActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Poketic Recomp Online is not configured",
            shadowOf(dialog).getTitle().toString());
        assertEquals("REPORT A BUG",
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(null, Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    /** Changes one of the manifest's settings for this test. */
    private static void setting(String key, String value) throws Exception {
        // Rewrites one meta-data value and reinstalls the package info, so the next login screen
        // reads the changed value.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = packages.getPackageInfo("org.fenvedor.android",
            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        info.applicationInfo.metaData.putString(key, value);
        shadowOf(packages).installPackage(info);
    }

    @Test public void invalidSettingsOrAttemptShowNotConfigured() throws Exception {
        // Attempt 0 never names an attempt, and it overrides the real id in the request.
        assertNotConfigured(request().putExtra("poketic_online_runtime_attempt", 0L));
        // blue is neither version the launcher offers.
        assertNotConfigured(request().putExtra("poketic_online_game_version", "blue"));
        // An http account API address counts as not configured.
        setting("poketic.account_api_url", "http://localhost:18443");
        assertNotConfigured(request());
        // The https address is restored, leaving the gateway without a port to bring up the
        // dialog.
        setting("poketic.account_api_url", "https://localhost:18443");
        setting("poketic.gen1_gameplay_gateway", "tls://localhost");
        assertNotConfigured(request());
    }

    @Test public void reportABugOpensThePageOrSaysWhereItIs() {
        PoketicOnlineLoginActivity login = Robolectric.buildActivity(
            PoketicOnlineLoginActivity.class, request()).setup().get();
        Screens.find(login.getWindow().getDecorView(), "REPORT A BUG").performClick();
        // The first click starts a view intent for the report page.
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game-site.example/#report", view.getDataString());

        // With activity checks on, starting an intent that no activity resolves fails, so the
        // second click falls back to a dialog giving the address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screens.find(login.getWindow().getDecorView(), "REPORT A BUG").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .contains("Open https://game-site.example/#report"));
    }
}
