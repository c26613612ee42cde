/*
 * Runs an online sign-in for one game version: it trades an email and password, or a new account's
 * details, with an HTTPS account API for session tokens, requests a join ticket for the configured
 * shard, logs the session out, and passes the ticket to GameActivity's native runtime before
 * finishing with RESULT_OK. onCreate reads the attempt id and game version from the launching
 * Intent and the endpoints from application meta-data; any invalid value shows a not-configured
 * dialog instead of the form. Network calls run on a background thread started by signIn or
 * register, while view updates are posted to the UI thread. attemptId ties each step to
 * GameActivity's current attempt, and attemptCounter decides whether a late error-report id still
 * belongs to the failure on screen.
 */
package org.fenvedor.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Small authentication-only Activity for online mode. */
public final class PoketicOnlineLoginActivity extends Activity {
    /**
     * Carries a user-facing message and an optional error code; reportFailure sends a report to
     * ErrorReporter only when the code is non-null, so the one-argument form shows its message
     * without reporting.
     */
    private static final class ApiException extends IOException {
        final String code;

        ApiException(String message) { this(message, null); }
        ApiException(String message, String code) { super(message); this.code = code; }
    }
    /**
     * Mutable token holder; clear nulls all three so revokeSession, which returns early once
     * refreshToken is null, does not log out a session that completeSignIn already logged out.
     * chatToken may be null when the reply had none.
     */
    private static final class SessionTokens {
        String accessToken;
        String refreshToken;
        String chatToken;

        SessionTokens(String accessToken, String refreshToken, String chatToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.chatToken = chatToken;
        }

        void clear() {
            accessToken = null;
            refreshToken = null;
            chatToken = null;
        }
    }

    /**
     * Used by validateName for zone and shard; matches() requires the whole value to be 1 to 64
     * characters from this set.
     */
    private static final java.util.regex.Pattern NAME_PATTERN =
            java.util.regex.Pattern.compile("[A-Za-z0-9_.:%-]{1,64}");

    /** Shared validator for CRLF/control-polluted credentials. */
    private static boolean containsControlChars(String s) {
        // isISOControl counts CR, LF, tab and the other C0 and C1 control characters; register
        // applies this to the password and player name.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) return true;
        }
        return false;
    }
    /**
     * completeSignIn accepts a join ticket only if it is entirely 32 to 256 letters, digits,
     * underscores or hyphens.
     */
    private static final java.util.regex.Pattern TICKET_PATTERN =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{32,256}");

    /**
     * Set once in onCreate and validated there; the form is built only after every one except the
     * optional chatUrl has passed.
     */
    private URI accountApiUri;
    private String gatewayUrl;
    private String zone;
    private String shard;
    private String audience;
    private String gameVersion;
    private String chatUrl;
    private EditText emailField;
    private EditText passwordField;
    private TextView statusText;
    private TextView errorText;
    private Button playButton;
    private Button createAccountButton;
    private Button cancelButton;
    /**
     * Must be positive; it is passed to GameActivity to check that this attempt is still current,
     * to cancel it, and to prepare the runtime.
     */
    private long attemptId;
    /**
     * Incremented by setBusy(true), by each reported failure and by onDestroy; an
     * ErrorReportCallback shows its report id only while the counter still equals the value it
     * captured.
     */
    private long attemptCounter;
    /**
     * Volatile because background threads and the UI thread both read it: busy blocks a second
     * sign-in or registration while one is running.
     */
    private volatile boolean busy;
    private volatile boolean destroyed;
    /**
     * Once true, cancelAttempt does nothing, so the finish after a successful hand-off, which
     * later runs onDestroy, does not cancel the prepared attempt.
     */
    private volatile boolean runtimePrepared;

    /** Report login/auth failures if the Activity still lives. */
    private void reportFailure(Throwable error) {
        // An ApiException keeps its own code, which may be null and then means no report; a
        // JSONException from a malformed reply becomes protocol_error; anything else is mapped by
        // ErrorReporter.errorCode.
        final String code = error instanceof ApiException
            ? ((ApiException)error).code
            : (error instanceof JSONException
                ? "protocol_error" : ErrorReporter.errorCode(error));
        final String message = sanitizeMessage(error.getMessage());
        runOnUiThread(new Runnable(){
            public void run(){
                // Drops the failure if the Activity is going away or GameActivity no longer treats
                // this attempt as current, so a late thread does not re-enable a screen that has
                // moved on.
                if(destroyed || isFinishing()
                        || !GameActivity.isPoketicOnlineAttemptCurrent(attemptId))return;
                setBusy(false,message);
                // The pre-increment gives this report its own counter value; a later setBusy(true)
                // or onDestroy changes the counter, and the callback then leaves errorText alone.
                if(code!=null)ErrorReporter.report(gameVersion,code,
                    new ErrorReportCallback(PoketicOnlineLoginActivity.this,
                    ++attemptCounter));
            }
        });
    }

    private LinearLayout.LayoutParams fullWidthParams(){
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Open the bug-report page, or tell the user where to find it. */
    private void openBugReport(){
        // startActivity throws when no installed app handles the VIEW intent; the dialog then
        // tells the user which address to open in a browser.
        try{
            startActivity(new Intent(Intent.ACTION_VIEW,
                                     Uri.parse("https://game-site.example/#report")));
        }catch(Exception ex){
            new android.app.AlertDialog.Builder(this)
                .setTitle("Report a bug")
                .setMessage("Open https://game-site.example/#report in a web browser.")
                .setPositiveButton("OK",null).show();
        }
    }
    /**
     * URI.getHost returns IPv6 literals with their brackets, so both the bracketed and the bare
     * loopback forms are accepted.
     */
    private static boolean isLoopbackHost(final String host){
        return "127.0.0.1".equals(host)||"localhost".equalsIgnoreCase(host)||
               "[::1]".equals(host)||"::1".equals(host);
    }
    private static String normalizeOrigin(final String raw){
        if(raw==null)return null; final String value=raw.trim();
        if(value.isEmpty()||value.length()>260)return null;
        // Any parse or validation failure yields null rather than an exception, so a bad chat URL
        // leaves chatUrl null without blocking sign-in.
        try{
            final URI u=new URI(value); final String scheme=
                u.getScheme()==null?"":u.getScheme().toLowerCase(java.util.Locale.ROOT);
            final String host=u.getHost();
            if(host==null||host.isEmpty()||u.getUserInfo()!=null||u.getQuery()!=null||
               u.getFragment()!=null)return null;
            final String path=u.getPath(); if(path!=null&&!path.isEmpty()&&!"/".equals(path))return null;
            final boolean loopback=isLoopbackHost(host);
            if(!"https".equals(scheme)&&!("http".equals(scheme)&&loopback))return null;
            // getPort returns -1 when no port is written, so only an explicit port is appended;
            // the scheme is lowercased but the host is kept as written.
            String out=scheme+"://"+host; if(u.getPort()>0)out+=":"+u.getPort(); return out;
        }catch(Throwable t){return null;}
    }

    /** POST to the account API over HTTPS without following redirects and parse the JSON reply. */
    private JSONObject postJson(String path, String contentType, String body,
                                String bearer) throws IOException, JSONException {
        URI uri = accountApiUri.resolve(path);
        if(!"https".equals(uri.getScheme()) || !uri.getHost()
                .equalsIgnoreCase(accountApiUri.getHost()))
            throw new ApiException("An unsafe online endpoint was rejected.");
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // The 16 KiB limit applies to the UTF-8 body and is checked before a connection is opened.
        if(payload.length > 16 * 1024) throw new ApiException("The request is too large.");
        HttpURLConnection connection =
            (HttpURLConnection)new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx status reaches the non-2xx branch below and
            // fails with that status.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("User-Agent", "Poketic-Recomp-Android");
            if(bearer != null)
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // Fixed-length streaming sends the exact Content-Length, so the connection does not
            // buffer the body itself.
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(payload);
                output.flush();
            } finally {
                output.close();
            }
            int status = connection.getResponseCode();
            InputStream input;
            if(status >= 200 && status < 300) {
                input = connection.getInputStream();
            } else {
                // getErrorStream may return null when there is no body; readAll treats null as
                // empty.
                input = connection.getErrorStream();
            }
            if(status < 200 || status >= 300) {
                String message = "Online request rejected (HTTP " + status + ").";
                // Uses the server's JSON "detail" text when the error body has one; an empty,
                // oversized or non-JSON body keeps the generic text with the status number.
                try {
                    byte[] raw = readAll(input);
                    if(raw.length > 0) {
                        message = new JSONObject(new String(raw, StandardCharsets.UTF_8))
                            .optString("detail", message);
                    }
                } catch(Exception ignored) {
                }
                // The status is mapped to a reportable code, so every non-2xx reply gets an error
                // report as well as the message.
                throw new ApiException(sanitizeMessage(message), ErrorReporter.httpErrorCode(status));
            }
            byte[] raw = readAll(input);
            // An empty 2xx body becomes an empty object; callers then fail in their own field
            // checks, such as requireToken, with a protocol error.
            return raw.length == 0 ? new JSONObject() :
                new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads to end of stream with a 64 KiB cap: the total is checked before each chunk is
     * buffered, so exactly 65536 bytes pass and one more byte throws a protocol_error
     * ApiException. The stream is closed on every path.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if(in == null) return new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            int total = 0;
            while((read = in.read(buffer)) >= 0) {
                total += read;
                if(total > 64 * 1024) {
                    throw new ApiException("The online response is too large.", "protocol_error");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static URI validateAccountApi(String value) throws URISyntaxException {
        URI candidate = new URI(value == null ? "" : value);
        String path = candidate.getPath();
        if(!candidate.isAbsolute() || !"https".equals(candidate.getScheme()) ||
            candidate.getHost() == null || candidate.getUserInfo() != null ||
            candidate.getQuery() != null || candidate.getFragment() != null ||
            (path != null && !path.isEmpty() && !"/".equals(path))) {
            throw new IllegalArgumentException("invalid account API");
        }
        return new URI("https", null, candidate.getHost(),
            candidate.getPort(), "/", null, null);
    }

    /**
     * Only "red" and "gold" are accepted; onCreate then picks the gen2 keys for gold and the gen1
     * keys for red.
     */
    private static String validateGameVersion(String value) {
        if(!"red".equals(value) && !"gold".equals(value))
            throw new IllegalArgumentException("invalid game version");
        return value;
    }

    private static String validateGateway(String value) throws URISyntaxException {
        URI candidate = new URI(value == null ? "" : value);
        String path = candidate.getPath();
        if(!candidate.isAbsolute() || !"tls".equals(candidate.getScheme()) ||
            candidate.getHost() == null || candidate.getPort() < 1 ||
            candidate.getPort() > 65535 || candidate.getUserInfo() != null ||
            candidate.getQuery() != null || candidate.getFragment() != null ||
            (path != null && !path.isEmpty())) {
            throw new IllegalArgumentException("invalid gateway");
        }
        return candidate.toString();
    }

    /**
     * The exception is caught by onCreate's catch-all, which shows the not-configured dialog.
     */
    private static String validateName(String value, String label) {
        if(value == null || !NAME_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }

    /**
     * A missing key reads as "", which fails any positive minimum; login requires access and
     * refresh tokens of 16 to 4096 characters.
     */
    private static String requireToken(JSONObject object, String key,
                                       int minLength, int maxLength) throws ApiException {
        String value = object.optString(key, "");
        if(value.length() < minLength || value.length() > maxLength) {
            throw new ApiException("The account service returned an incomplete sign-in response.",
                "protocol_error");
        }
        return value;
    }

    /**
     * Replaces each control character with a space, trims, and cuts anything over 220 characters
     * to 217 plus "...", so a 300-character message becomes exactly 220. A null or blank result
     * falls back to the generic text.
     */
    private static String sanitizeMessage(String value) {
        String safe = value == null ? "Online request failed." : value;
        safe = safe.replaceAll("[\\p{Cntrl}]", " ").trim();
        if(safe.length() > 220) safe = safe.substring(0, 217) + "...";
        return safe.length() == 0 ? "Online request failed." : safe;
    }

    /** Gate controls while an authentication request is in flight. */
    private void setBusy(boolean value, String status) {
        busy = value;
        if(value) {
            attemptCounter++;
            if(errorText != null) errorText.setText("");
        }
        if(playButton != null) playButton.setEnabled(!value);
        if(createAccountButton != null) createAccountButton.setEnabled(!value);
        if(cancelButton != null) cancelButton.setEnabled(!value);
        if(emailField != null) emailField.setEnabled(!value);
        if(passwordField != null) passwordField.setEnabled(!value);
        showStatus(status, value);
    }

    /** Update the status line; its color depends on the flag. */
    private void showStatus(String value, boolean busy) {
        // The views are null when onCreate stopped at the not-configured dialog.
        if(statusText == null) return;
        statusText.setText(value == null ? "Online request failed." : value);
        statusText.setTextColor(busy ? 0xFFFFCC5C : 0xFFE8EEFC);
    }

    /**
     * Not cancelable, so back or an outside tap does not dismiss it; EXIT finishes with the
     * RESULT_CANCELED set at the start of onCreate.
     */
    private void showNotConfigured() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("Poketic Recomp Online is not configured")
            .setMessage("This app does not contain a valid private online endpoint. " +
                "Install a complete Poketic Recomp package.")
            .setCancelable(false)
            .setNeutralButton("REPORT A BUG", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openBugReport();
                }
            })
            .setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
    }

    /** Show the account-creation form as one labelled, filling vertical stack. */
    private void showCreateAccountDialog() {
        // Built on each call, so the three inputs are fresh every time the dialog opens.
        if(busy) return;
        final EditText playerName = new EditText(this);
        playerName.setHint("Player name");
        playerName.setSingleLine(true);
        playerName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText emailInput = new EditText(this);
        emailInput.setHint("Email");
        emailInput.setSingleLine(true);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordInput = new EditText(this);
        passwordInput.setHint("Password");
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int horizontal = toPixels(18);
        form.setPadding(horizontal, 0, horizontal, 0);
        form.addView(playerName, fullWidthParams());
        form.addView(emailInput, fullWidthParams());
        form.addView(passwordInput, fullWidthParams());

        DialogInterface.OnClickListener create =
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = playerName.getText().toString();
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Clears the typed password as soon as it has been read; register then validates
                // the values itself.
                passwordInput.setText("");
                register(name, email, password);
            }
        };
        new android.app.AlertDialog.Builder(this)
            .setTitle("Create a Poketic Recomp account")
            .setMessage("All three fields are required.")
            .setView(form)
            .setPositiveButton("CREATE", create)
            .setNegativeButton("CANCEL", null)
            .show();
    }

    private TextView createText(String value, int sizeSp, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        return text;
    }

    /** Map native transport error codes to user-facing messages. */
    private static String describeTransportError(String code) {
        // Codes not listed here fall through to the generic preparation message.
        if("secure_transport_timeout".equals(code)) {
            return "The secure game connection timed out.";
        }
        if("secure_transport_verification_failed".equals(code) ||
            "secure_transport_configuration_failed".equals(code)) {
            return "The Poketic Recomp game server identity could not be verified.";
        }
        if("secure_transport_unreachable".equals(code)) {
            return "The Poketic Recomp game server is unreachable on the private network.";
        }
        return "The secure Poketic Recomp game connection could not be prepared.";
    }

    /** Exchange email and password for session tokens. */
    private SessionTokens login(String email, String password)
            throws IOException, JSONException {
        // Sends URL-encoded form fields with no bearer. The chat token is optional: if it is empty
        // or longer than 4096 characters it becomes null rather than failing the sign-in.
        final String form = "username=" + URLEncoder.encode(email, "UTF-8") +
            "&password=" + URLEncoder.encode(password, "UTF-8");
        final JSONObject response =
            postJson("/token", "application/x-www-form-urlencoded", form, null);
        String accessToken = requireToken(response, "access_token", 16, 4096);
        String refreshToken = requireToken(response, "refresh_token", 16, 4096);
        final String rawChatToken = response.optString("chat_token", "");
        final String chatToken = (rawChatToken.isEmpty() || rawChatToken.length() > 4096)
            ? null : rawChatToken;
        return new SessionTokens(accessToken, refreshToken, chatToken);
    }

    /**
     * Validate the form and sign in on a background thread: password, join
     * ticket, logout, session wipe.
     */
    private void signIn() {
        // The password field is cleared before validation, so it is emptied even when the input is
        // rejected.
        if(busy) return;
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        passwordField.setText("");
        // Email must be 3 to 254 characters after trimming and the password 1 to 1024 characters;
        // on failure showStatus(true) only picks the highlight color, and the controls stay
        // enabled because setBusy is not called.
        if(email.length() < 3 || email.length() > 254 ||
            password.length() < 1 || password.length() > 1024) {
            showStatus("Enter a valid email and password.", true);
            return;
        }
        setBusy(true, "Signing in securely ...");
        // The HTTP calls block, and Android does not allow network access on the main thread, so
        // the whole flow runs on this thread.
        new Thread(new Runnable() {
            public void run() {
                SessionTokens session = null;
                try {
                    session = login(email, password);
                    completeSignIn(session);
                } catch(Throwable e) {
                    // session is non-null only after login succeeded, so this logs out when
                    // completeSignIn fails; if completeSignIn already cleared the tokens,
                    // revokeSession returns without a second request.
                    if(session != null) revokeSession(session);
                    reportFailure(e);
                }
            }
        }, "Poketic-Online-Login").start();
    }

    /** Validate the form, create the account and then sign in with it. */
    private void register(final String characterName, final String rawEmail,
                          final String rawPassword) {
        if(busy) return;
        final String email = rawEmail == null ? "" : rawEmail.trim();
        final String password = rawPassword == null ? "" : rawPassword;
        final String displayName =
            characterName == null ? "" : characterName.trim();
        // Stricter than signIn: the password is limited to 128 characters and may hold no control
        // characters, and the trimmed player name must be 1 to 32 characters with none either; a
        // 200-character password passes signIn but fails here.
        if(email.length() < 3 || email.length() > 254 ||
            password.length() < 1 || password.length() > 128 ||
            containsControlChars(password) ||
            displayName.length() < 1 || displayName.length() > 32 ||
            containsControlChars(displayName)) {
            showStatus("Enter a player name, email, and password.", true);
            return;
        }
        setBusy(true, "Creating your account securely ...");
        new Thread(new Runnable() {
            public void run() {
                SessionTokens session = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("email", email);
                    request.put("password", password);
                    request.put("character_name", displayName);
                    JSONObject registered = postJson("/register",
                        "application/json", request.toString(), null);
                    // A reply without a positive user_id counts as a failed registration, even
                    // with a 2xx status.
                    if(registered.optLong("user_id", 0L) < 1L) {
                        throw new ApiException(
                            "The account service returned an invalid registration response.",
                            "protocol_error");
                    }
                    // Continue through the same login/revocation path.
                    session = login(email, password);
                    completeSignIn(session);
                } catch(Throwable e) {
                    if(session != null) revokeSession(session);
                    reportFailure(e);
                }
            }
        }, "Poketic-Online-Register").start();
    }

    /** Best-effort logout, then wipe the tokens. */
    private void revokeSession(SessionTokens session) {
        // Skips the request when the tokens were already cleared. A failing logout is ignored, and
        // the tokens are wiped either way.
        if(session == null || session.refreshToken == null) return;
        try {
            postJson("/logout", "application/json",
                "{\"refresh_token\":" + JSONObject.quote(session.refreshToken) + "}", null);
        } catch(Throwable ignored) {
        }
        session.clear();
    }

    /** Cancel the pending online attempt unless the runtime was prepared. */
    private void cancelAttempt() {
        // attemptId is -1 when onCreate found no id in the Intent, so the positive check skips
        // cancelling in that case.
        if(!runtimePrepared && attemptId > 0L) GameActivity.cancelPoketicOnlineAttempt(attemptId);
    }

    /**
     * Runs on the background thread. The ticket reply must repeat the requested audience, game
     * version and shard, each compared to the configured value. Any failure throws to the caller,
     * which revokes the session and reports the error.
     */
    private void completeSignIn(SessionTokens session) throws Throwable {
        if(!GameActivity.isPoketicOnlineAttemptCurrent(attemptId)) {
            throw new ApiException("The online request was canceled.");
        }
        JSONObject ticketRequest = new JSONObject();
        ticketRequest.put("audience", audience);
        ticketRequest.put("target_shard", shard);
        ticketRequest.put("game_version", gameVersion);
        JSONObject ticketResponse = postJson("/recomp/join-ticket",
            "application/json", ticketRequest.toString(), session.accessToken);
        String ticket = ticketResponse.optString("ticket", "");
        if(!TICKET_PATTERN.matcher(ticket).matches() ||
            !audience.equals(ticketResponse.optString("audience", "")) ||
            !gameVersion.equals(ticketResponse.optString("game_version", "")) ||
            !shard.equals(ticketResponse.optString("target_shard", ""))) {
            throw new ApiException("The backend did not provide a valid game ticket.",
                "protocol_error");
        }

        // Read before the tokens are cleared, since clear nulls the chat token too.
        final String chatToken = session.chatToken;
        // Log out and wipe the session before handing the ticket to the native runtime.
        postJson("/logout", "application/json",
            "{\"refresh_token\":" + JSONObject.quote(session.refreshToken) + "}", null);
        // Reached only after a successful logout; a failing logout throws before this clear, so
        // the caller's revokeSession tries again with the refresh token still present.
        session.clear();
        // Checked again because the logout request may take seconds, during which the attempt can
        // be cancelled from the UI.
        if(!GameActivity.isPoketicOnlineAttemptCurrent(attemptId)) {
            throw new ApiException("The online request was canceled.");
        }
        String transportError = GameActivity.preparePoketicOnlineRuntime(
            gameVersion, ticket, gatewayUrl, zone, shard, attemptId,
            chatToken, chatUrl);
        // A null result means the runtime is ready; a timeout maps to "timeout" and every other
        // transport code to "connect_failed".
        if(transportError != null) {
            throw new ApiException(describeTransportError(transportError),
                "secure_transport_timeout".equals(transportError)
                    ? "timeout" : "connect_failed");
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // If the user left or the attempt changed while the runtime was being prepared,
                // runtimePrepared is still false, so cancelAttempt cancels it and no result is
                // set.
                if(isFinishing() || !GameActivity.isPoketicOnlineAttemptCurrent(attemptId)) {
                    cancelAttempt();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("poketic_online_runtime_prepared", true);
                result.putExtra("poketic_online_runtime_attempt", attemptId);
                result.putExtra("poketic_online_game_version", gameVersion);
                // Set before finish so onDestroy's cancelAttempt leaves this attempt alone.
                runtimePrepared = true;
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Convert density-independent pixels to device pixels. */
    private int toPixels(int dp) {
        // For example, 20 dp at density 2.0 gives 40 px, and 18 dp at density 1.5 gives 27 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Unlike the CANCEL button, back works even while a request is in flight; the background
        // thread then fails its next isPoketicOnlineAttemptCurrent check.
        cancelAttempt();
        finish();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the credential form out of screenshots and non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Set first so that any finish before a successful hand-off reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        ErrorReporter.init(getFilesDir(), "poketic-recomp-0.2.51-quest-20260915");

        // Any failure in this block, whether a missing attempt id, an invalid game version, absent
        // meta-data or a bad endpoint, shows the dialog and skips building the form.
        try {
            attemptId = getIntent().getLongExtra("poketic_online_runtime_attempt", -1L);
            if(attemptId <= 0L) throw new IllegalArgumentException("runtime attempt missing");
            ApplicationInfo application = getPackageManager().getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = application.metaData;
            String requestedGameVersion =
                getIntent().getStringExtra("poketic_online_game_version");
            gameVersion = validateGameVersion(requestedGameVersion);
            boolean gold = "gold".equals(gameVersion);
            audience = gold ? "gen2" : "gen1";
            String gatewayKey = gold
                ? "poketic.gen2_gameplay_gateway" : "poketic.gen1_gameplay_gateway";
            String zoneKey = gold ? "poketic.gen2_zone" : "poketic.gen1_zone";
            String shardKey = gold ? "poketic.gen2_shard" : "poketic.gen1_shard";
            accountApiUri = validateAccountApi(
                meta == null ? null : meta.getString("poketic.account_api_url"));
            gatewayUrl = validateGateway(
                meta == null ? null : meta.getString(gatewayKey));
            zone = validateName(
                meta == null ? null : meta.getString(zoneKey), "zone");
            shard = validateName(
                meta == null ? null : meta.getString(shardKey), "shard");
            // The chat origin is optional; a null result is passed to the runtime as it is.
            chatUrl = normalizeOrigin(meta == null ? null : meta.getString("poketic.chat_url"));
        } catch(Throwable missing) {
            showNotConfigured();
            return;
        }

        int p = toPixels(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(p, p, p, p);
        root.setBackgroundColor(0xFF080D1D);

        TextView title = createText("POKETIC RECOMP ONLINE", 24, 0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        root.addView(title, fullWidthParams());

        TextView notice = createText(
            "Sign in or create an account. Your password is never stored by the " +
            "game; only a short-lived join ticket is passed to the client.",
            14, 0xFFB9C7E6);
        notice.setPadding(0, toPixels(12), 0, toPixels(14));
        root.addView(notice, fullWidthParams());

        emailField = new EditText(this);
        emailField.setHint("Email");
        emailField.setSingleLine(true);
        emailField.setTextColor(0xFFFFFFFF);
        emailField.setHintTextColor(0xFF7F90B5);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailField, fullWidthParams());

        passwordField = new EditText(this);
        passwordField.setHint("Password");
        passwordField.setSingleLine(true);
        passwordField.setTextColor(0xFFFFFFFF);
        passwordField.setHintTextColor(0xFF7F90B5);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(passwordField, fullWidthParams());

        statusText = createText("", 14, 0xFFFFCC5C);
        statusText.setPadding(0, toPixels(10), 0, toPixels(8));
        root.addView(statusText, fullWidthParams());
        errorText = createText("", 13, 0xFFB9C7E6);
        root.addView(errorText, fullWidthParams());

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        playButton = new Button(this);
        playButton.setText("PLAY ONLINE");
        createAccountButton = new Button(this);
        createAccountButton.setText("CREATE ACCOUNT");
        cancelButton = new Button(this);
        cancelButton.setText("CANCEL");
        // Zero width with weight 1 splits the row equally between the two action buttons.
        LinearLayout.LayoutParams actionParams =
            new LinearLayout.LayoutParams(0, toPixels(54), 1);
        actionRow.addView(playButton, actionParams);
        actionRow.addView(createAccountButton, actionParams);
        root.addView(actionRow, fullWidthParams());
        root.addView(cancelButton,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(54)));
        Button bugReport = new Button(this);
        bugReport.setText("REPORT A BUG");
        bugReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openBugReport();
            }
        });
        root.addView(bugReport, fullWidthParams());

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { signIn(); }
        });
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { showCreateAccountDialog(); }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The button is already disabled while busy; this check also ignores a click that
                // arrives during a request.
                if(!busy) finish();
            }
        });

        // fillViewport stretches the form to the screen height, and scrolling keeps every control
        // reachable on small screens or with the keyboard open.
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.addView(root);
        setContentView(scroller);
    }

    @Override protected void onDestroy() {
        // Marking destroyed and advancing the counter stop later failure and report callbacks from
        // touching the views.
        destroyed = true;
        attemptCounter++;
        cancelAttempt();
        // Clears any typed password still held by the field.
        if(passwordField != null) passwordField.setText("");
        super.onDestroy();
    }

    /** Shows the report id once sent, if the same attempt is still on screen. */
    private static final class ErrorReportCallback implements ErrorReporter.TechnicalErrorListener {
        private final java.lang.ref.WeakReference<PoketicOnlineLoginActivity> activityRef;
        private final long attempt;

        ErrorReportCallback(PoketicOnlineLoginActivity activity, long attempt) {
            activityRef = new java.lang.ref.WeakReference<PoketicOnlineLoginActivity>(activity);
            this.attempt = attempt;
        }

        @Override public void onTechnicalError(final String eventId) {
            final PoketicOnlineLoginActivity activity = activityRef.get();
            // Checked again on the UI thread because the Activity may be destroyed, or a newer
            // attempt started, between posting and running.
            if(activity == null || activity.destroyed) return;
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(activity.destroyed || activity.isFinishing() ||
                        activity.attemptCounter != attempt ||
                        activity.errorText == null) return;
                    activity.errorText.setText(
                        "A technical error report is sent automatically.\n" + eventId);
                }
            });
        }
    }
}
