package org.fenvedor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.fenvedor.stubs.AccountService;
import org.fenvedor.stubs.Screens;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineSignInTest {
    private AccountService service;
    private GameActivity game;

    @Before public void startStandIns() throws Exception {
        service = AccountService.start(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After public void stopStandIns() {
        service.stop();
    }

    private PoketicOnlineLoginActivity open(String button) {
        Screens.find(game.getWindow().getDecorView(), button).performClick();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PoketicOnlineLoginActivity.class, request).setup().get();
    }

    @Test public void signInEndsWithTheGatewaysAnswer() throws Exception {
        final PoketicOnlineLoginActivity login = open("PLAY RED ONLINE");
        System.out.println(Screens.text(login.getWindow().getDecorView()));
        register("ash@example.org", "pikachu", "Ash");
        Screens.find(login.getWindow().getDecorView(), "Email").setText("ash@example.org");
        Screens.find(login.getWindow().getDecorView(), "Password").setText("pikachu");
        Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE").performClick();
        Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return login.isFinishing() || Screens.find(login.getWindow().getDecorView(), "PLAY ONLINE").isEnabled(); }
        }, 20_000);
        System.out.println(Screens.text(login.getWindow().getDecorView()));
        shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Screens.waitFor(new Screens.Condition() {
            public boolean holds() { return Screens.text(game.getWindow().getDecorView()).contains("Gateway:"); }
        }, 20_000);
        System.out.println(Screens.text(game.getWindow().getDecorView()));
    }

    private static void register(String email, String password, String name) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL("https://localhost:18443/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(new org.json.JSONObject().put("email", email).put("password", password).put("character_name", name).toString().getBytes());
        System.out.println("register " + c.getResponseCode());
    }
}
