/*
 * Runs whole sign-in flows from GameActivity's buttons against the AccountService started for each
 * test. Helpers tap a button to get the login intent, fill fields by their labels, and poll
 * background work with Screens.waitFor. finish hands the login's result back to the game screen by
 * hand and waits for the gateway greeting; failed waits until the form is enabled again. The cases
 * cover creating an account and signing in again, empty fields, cancelling, an unreachable gateway
 * that files a report, and a rejected password that files none.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.fenvedor.stubs.AccountService;
import org.fenvedor.stubs.Screens;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The online jobs from GameActivity's buttons, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSignInTest {
    private AccountService service;
    private GameActivity game;

    /**
     * Each test gets its own service and game screen; stop shuts the service down even when a test
     * fails.
     */
    @Before public void start() throws Exception {
        service = AccountService.start(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After public void stop() {
        service.stop();
    }

    /**
     * The login screen is built from the very intent the tap started, so it carries that tap's
     * attempt id and version.
     */
    private ActivityController<PoketicOnlineLoginActivity> open(String button) {
        return Robolectric.buildActivity(PoketicOnlineLoginActivity.class,
            Screens.tapForResult(game, button)).setup();
    }

    private static String screen(android.app.Activity activity) {
        return Screens.text(activity.getWindow().getDecorView());
    }

    /**
     * Arguments come in label, value pairs; an odd count would index past the end.
     */
    private static void fill(View root, String... labelsAndValues) {
        for(int i = 0; i < labelsAndValues.length; i += 2)
            Screens.find(root, labelsAndValues[i]).setText(labelsAndValues[i + 1]);
    }

    private static void signIn(PoketicOnlineLoginActivity login, String email, String password) {
        View root = login.getWindow().getDecorView();
        fill(root, "Email", email, "Password", password);
        Screens.find(root, "PLAY ONLINE").performClick();
    }

    private static void createAccount(PoketicOnlineLoginActivity login, String name,
                                             String email, String password) {
        // Creating an account goes through a dialog opened by the CREATE ACCOUNT button.
        Screens.find(login.getWindow().getDecorView(), "CREATE ACCOUNT").performClick();
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        fill(dialog.getWindow().getDecorView(),
            "Player name", name, "Email", email, "Password", password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers its click through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the sign-in to end, hands its result back and waits for the game screen. */
    private String finish(final PoketicOnlineLoginActivity login) throws Exception {
        // Allows up to 20 seconds for the login to finish; the result is then handed to the game
        // by hand, because Robolectric does not pass it between these two activities itself.
        assertTrue(Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return login.isFinishing(); }
        }, 20_000));
        shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
            shadowOf(login).getResultIntent());
        // This wait is not asserted; a missing greeting shows up in the caller's contains check
        // instead.
        Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return screen(game).contains("Gateway:"); }
        }, 20_000);
        return screen(game);
    }

    /** Waits until the form is usable again after a failure. */
    private static String failed(final PoketicOnlineLoginActivity login) throws Exception {
        assertTrue(Screens.waitFor(new Screens.Condition() {
            public boolean holds() {
                // An enabled sign-in button is taken as the sign that the failed request has
                // ended.
                return Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE").isEnabled();
            }
        }, 20_000));
        return screen(login);
    }

    @Test public void createdAccountPlaysAndSignsInAgain() throws Exception {
        PoketicOnlineLoginActivity login = open("PLAY RED ONLINE").get();
        // The three buttons appear in this order on a fresh form.
        assertTrue(screen(login).contains("[PLAY ONLINE]\n[CREATE ACCOUNT]\n[CANCEL]"));
        createAccount(login, "Ash", "ash@example.org", "pikachu");
        // Red's session is greeted on kanto-1 and, below, gold's on johto-1, both in eu-1, with
        // the name from the created account.
        assertTrue(finish(login).contains("Gateway: WELCOME Ash to kanto-1 (eu-1)"));

        login = open("PLAY GOLD ONLINE").get();
        signIn(login, "ash@example.org", "pikachu");
        // The account created above signs in on a new attempt without being created again.
        assertTrue(finish(login).contains("Gateway: WELCOME Ash to johto-1 (eu-1)"));
    }

    @Test public void emptyFieldsShowTheFormsMessage() throws Exception {
        PoketicOnlineLoginActivity login = open("PLAY RED ONLINE").get();
        // An empty password shows the form's own message.
        signIn(login, "ash@example.org", "");
        assertTrue(screen(login).contains("Enter a valid email and password."));
        createAccount(login, "", "ash@example.org", "pikachu");
        assertTrue(screen(login).contains("Enter a player name, email, and password."));
        // The form stays usable after both checks.
        assertTrue(Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE").isEnabled());
    }

    @Test public void cancelAndBackPressEachCancelTheAttempt() {
        ActivityController<PoketicOnlineLoginActivity> login = open("PLAY RED ONLINE");
        long attempt = login.getIntent().getLongExtra("poketic_online_runtime_attempt", -1L);
        // The attempt is checked only after the screen is destroyed.
        Screens.find(login.get().getWindow().getDecorView(), "CANCEL").performClick();
        assertTrue(login.get().isFinishing());
        login.pause().stop().destroy();
        assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(attempt));
        // No result intent is passed, as for a cancelled result, so GameActivity shows its cancel
        // message.
        shadowOf(game).receiveResult(login.getIntent(), shadowOf(login.get()).getResultCode(),
            null);
        assertTrue(screen(game).contains("Online sign-in was cancelled."));

        login = open("PLAY GOLD ONLINE");
        attempt = login.getIntent().getLongExtra("poketic_online_runtime_attempt", -1L);
        // A back press alone must end the attempt, without the screen being destroyed.
        login.get().onBackPressed();
        assertFalse(GameActivity.isPoketicOnlineAttemptCurrent(attempt));
    }

    @Test public void gatewayDownFilesATechnicalReport() throws Exception {
        // Only the gateways stop, so the failure comes from the game connection.
        service.stopGateways();
        final PoketicOnlineLoginActivity login = open("PLAY RED ONLINE").get();
        createAccount(login, "Misty", "misty@example.org", "starmie");
        assertTrue(failed(login).contains("game server is unreachable"));
        String marker = "A technical error report is sent automatically.\n";
        assertTrue(Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return screen(login).contains("sent automatically"); }
        }, 10_000));
        String text = screen(login);
        // The event id is the single line right after the marker.
        String eventId = text.substring(text.indexOf(marker) + marker.length()).split("\n")[0];
        // The report is expected in reports under the login screen's files dir, named after the
        // event id.
        File report = new File(login.getFilesDir(), "reports/" + eventId + ".json");
        // connect_failed is ErrorReporter's code for an IOException that is not a timeout.
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("connect_failed"));
    }

    @Test public void wrongPasswordShowsTheDetailAndFilesNoReport() throws Exception {
        final PoketicOnlineLoginActivity login = open("PLAY RED ONLINE").get();
        // The unknown account gets a detail message and, as a 4xx, no report.
        signIn(login, "nobody@example.org", "guess");
        assertTrue(failed(login).contains("Wrong email or password."));
        // waitFor must give up after one second without the report line.
        assertFalse(Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return screen(login).contains("sent automatically"); }
        }, 1_000));
    }
}
