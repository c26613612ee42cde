package org.fenvedor.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the account service (a sign-in service), not a rebuild of it: accounts, password
 * check, tokens, logout and join tickets, held in memory and served over HTTPS on loopback with
 * the build's certificate for localhost. It also starts the two gameplay gateway stand-ins, which
 * redeem the tickets it issued.
 */
public final class AccountService implements HttpHandler {
    /** An HTTP refusal with the "detail" that the app shows. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private static final class Account {
        final long id;
        final String password;
        final String playerName;

        Account(long id, String password, String playerName) {
            this.id = id;
            this.password = password;
            this.playerName = playerName;
        }
    }

    private static final class Ticket {
        final String playerName;
        final String gameVersion;
        final String shard;

        Ticket(String playerName, String gameVersion, String shard) {
            this.playerName = playerName;
            this.gameVersion = gameVersion;
            this.shard = shard;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> accessTokens = new HashMap<String, Account>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
    private HttpsServer server;
    private GameplayGateway gen1Gateway;
    private GameplayGateway gen2Gateway;

    /** Starts the service and both gateways at the ports that the app's manifest names. */
    public static AccountService start(Context context) throws Exception {
        Bundle meta = context.getPackageManager().getApplicationInfo(
            context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("poketic.stub.storepass").toCharArray();
        InputStream input = new FileInputStream(System.getProperty("poketic.stub.keystore"));
        try {
            keys.load(input, password);
        } finally {
            input.close();
        }
        KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        tls.init(keyManagers.getKeyManagers(), null, null);

        AccountService service = new AccountService();
        service.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            URI.create(meta.getString("poketic.account_api_url")).getPort()), 16);
        service.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        service.server.createContext("/", service);
        service.server.start();
        service.gen1Gateway = new GameplayGateway(tls,
            URI.create(meta.getString("poketic.gen1_gameplay_gateway")).getPort(), service, "red");
        service.gen2Gateway = new GameplayGateway(tls,
            URI.create(meta.getString("poketic.gen2_gameplay_gateway")).getPort(), service, "gold");
        return service;
    }

    public void stop() {
        server.stop(0);
        stopGateways();
    }

    public void stopGateways() {
        gen1Gateway.stop();
        gen2Gateway.stop();
    }

    /** The gateway's check: the ticket's player if it was issued for this version and shard. */
    synchronized String redeemTicket(String ticket, String gameVersion, String shard) {
        // Removed on any attempt, so a ticket is good for one join.
        Ticket issued = tickets.remove(ticket);
        if(issued == null || !issued.gameVersion.equals(gameVersion)
                || !issued.shard.equals(shard)) return null;
        return issued.playerName;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if(!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "Only POST is served.");
            } else if("/register".equals(path)) {
                reply = register(new JSONObject(body));
            } else if("/token".equals(path)) {
                reply = token(parseForm(body));
            } else if("/recomp/join-ticket".equals(path)) {
                reply = joinTicket(exchange.getRequestHeaders().getFirst("Authorization"),
                    new JSONObject(body));
            } else if("/logout".equals(path)) {
                reply = logout(new JSONObject(body));
            } else {
                throw new Refusal(404, "Not found.");
            }
        } catch(Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject();
            try {
                reply.put("detail", refusal.getMessage());
            } catch(Exception ignored) {
            }
        } catch(Exception malformed) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] payload = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, payload.length);
        OutputStream output = exchange.getResponseBody();
        output.write(payload);
        output.close();
    }

    private synchronized JSONObject register(JSONObject request) throws Exception {
        String email = request.getString("email");
        if(accounts.containsKey(email)) {
            throw new Refusal(409, "An account with this email already exists.");
        }
        Account account = new Account(accounts.size() + 1, request.getString("password"),
            request.getString("character_name"));
        accounts.put(email, account);
        return new JSONObject().put("user_id", account.id);
    }

    private synchronized JSONObject token(Map<String, String> form) throws Exception {
        Account account = accounts.get(form.get("username"));
        if(account == null || !account.password.equals(form.get("password"))) {
            // 403, not 401: the JDK's HttpURLConnection, which the app gets under Robolectric,
            // drops a 401's body in fixed-length streaming mode, and with it the detail.
            throw new Refusal(403, "Wrong email or password.");
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, account);
        refreshTokens.put(refreshToken, accessToken);
        return new JSONObject().put("access_token", accessToken)
            .put("refresh_token", refreshToken).put("chat_token", newToken());
    }

    private synchronized JSONObject joinTicket(String authorization, JSONObject request)
            throws Exception {
        Account account = authorization == null || !authorization.startsWith("Bearer ")
            ? null : accessTokens.get(authorization.substring(7));
        if(account == null) throw new Refusal(401, "The session is not signed in.");
        String ticket = newToken();
        String gameVersion = request.getString("game_version");
        String shard = request.getString("target_shard");
        tickets.put(ticket, new Ticket(account.playerName, gameVersion, shard));
        return new JSONObject().put("ticket", ticket)
            .put("audience", request.getString("audience"))
            .put("game_version", gameVersion).put("target_shard", shard);
    }

    private synchronized JSONObject logout(JSONObject request) throws Exception {
        String accessToken = refreshTokens.remove(request.getString("refresh_token"));
        if(accessToken != null) accessTokens.remove(accessToken);
        return new JSONObject();
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for(String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if(split < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
                URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return form;
    }

    /** 32 random bytes as 43 URL-safe characters. */
    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
