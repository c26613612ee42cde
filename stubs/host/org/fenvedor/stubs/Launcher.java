package org.fenvedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.fenvedor.android.GameActivity;
import org.fenvedor.android.PoketicOnlineLoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of the start, run only by stubs/run (its name keeps it out of the tests): starts
 * the service stand-ins and GameActivity under Robolectric, then, given launch.version,
 * launch.email and launch.password (and launch.player to create an account), taps and fills what
 * a person would and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    @Test public void launch() throws Exception {
        AccountService.start(RuntimeEnvironment.getApplication());
        final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        show("Game screen", game);
        String version = System.getProperty("launch.version", "");
        if(version.isEmpty()) return;

        Intent request = Screens.tapForResult(game,
            "PLAY " + version.toUpperCase(java.util.Locale.ROOT) + " ONLINE");
        final PoketicOnlineLoginActivity login =
            Robolectric.buildActivity(PoketicOnlineLoginActivity.class, request).setup().get();
        show("Sign-in screen", login);
        String email = System.getProperty("launch.email", "");
        String password = System.getProperty("launch.password", "");
        String player = System.getProperty("launch.player", "");
        if(player.isEmpty()) {
            Screens.find(login.getWindow().getDecorView(), "Email").setText(email);
            Screens.find(login.getWindow().getDecorView(), "Password").setText(password);
            Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE").performClick();
        } else {
            Screens.find(login.getWindow().getDecorView(), "CREATE ACCOUNT").performClick();
            AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
            Screens.find(dialog.getWindow().getDecorView(), "Player name").setText(player);
            Screens.find(dialog.getWindow().getDecorView(), "Email").setText(email);
            Screens.find(dialog.getWindow().getDecorView(), "Password").setText(password);
            System.out.println("== Create account dialog ==\n"
                + Screens.text(dialog.getWindow().getDecorView()));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Done when the screen closes or its buttons are enabled again; a filed report's id
        // follows a moment later.
        Screens.waitFor(new Screens.Condition() {
            public boolean holds() {
                return login.isFinishing() || Screens.find(
                    login.getWindow().getDecorView(), "PLAY ONLINE").isEnabled();
            }
        }, 30_000);
        if(!login.isFinishing()) {
            Screens.waitFor(new Screens.Condition() {
                public boolean holds() {
                    return Screens.text(login.getWindow().getDecorView()).contains("report");
                }
            }, 2_000);
            show("Sign-in screen", login);
            return;
        }
        // What Android does when the sign-in screen finishes: its result goes back.
        shadowOf(game).receiveResult(request, shadowOf(login).getResultCode(),
            shadowOf(login).getResultIntent());
        Screens.waitFor(new Screens.Condition() {
            public boolean holds() {
                String screen = Screens.text(game.getWindow().getDecorView());
                return screen.contains("Gateway:") || screen.contains("could not join");
            }
        }, 30_000);
        show("Game screen", game);
    }

    private static void show(String name, Activity activity) {
        System.out.println("== " + name + " ==\n" + Screens.text(activity.getWindow().getDecorView()));
    }
}
