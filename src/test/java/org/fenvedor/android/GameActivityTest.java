/*
 * Checks GameActivity's attempt bookkeeping, and the transport codes preparePoketicOnlineRuntime
 * returns when its gateway probe fails.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.fenvedor.stubs.AccountService;
import org.fenvedor.stubs.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Taps the button and reads the attempt id from the intent it started, or -1 if that intent
     * carries none.
     */
    private static long open(GameActivity game, String button) {
        return Screens.tapForResult(game, button).getLongExtra("poketic_online_runtime_attempt", -1L);
    }

    @Test public void theLauncherOpensAttemptsThatReplaceEachOtherUntilCancelled() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("org.fenvedor.android");
        // The package's launch intent must resolve to GameActivity.
        assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();
        long red = open(game, "PLAY RED ONLINE");
        assertTrue(GameActivity.isPoketicOnlineAttemptCurrent(red));
        long gold = open(game, "PLAY GOLD ONLINE");
        // Ids come from a pre-incremented counter, so a later tap yields a larger one.
        assertTrue(gold > red);
        assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(red));
        // Cancelling the stale red id must leave gold current.
        GameActivity.cancelPoketicOnlineAttempt(red);
        assertTrue(GameActivity.isPoketicOnlineAttemptCurrent(gold));
        GameActivity.cancelPoketicOnlineAttempt(gold);
        assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(gold));
    }

    @Test public void gatewayFailuresComeBackAsTransportCodes() throws Exception {
        AccountService service = AccountService.start(RuntimeEnvironment.getApplication());
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            long attempt = open(game, "PLAY RED ONLINE");
            // The certificate names localhost only, so the same gateway by address fails.
            assertEquals("secure_transport_verification_failed",
                GameActivity.preparePoketicOnlineRuntime("red", "t", "tls://127.0.0.1:18444",
                    "eu-1", "kanto-1", attempt, null, null));
            // With the gateways down the TCP connect fails, so the same call now returns
            // unreachable; each failing call returns before any server or runtime is stored.
            service.stopGateways();
            assertEquals("secure_transport_unreachable",
                GameActivity.preparePoketicOnlineRuntime("red", "t", "tls://localhost:18444",
                    "eu-1", "kanto-1", attempt, null, null));
        } finally {
            service.stop();
        }
    }
}
