/*
 * Launcher screen that runs online attempts one at a time, keeping their state in static fields
 * under one lock. Each version button makes a new attempt current. That closes the previous
 * attempt's loopback server, drops its prepared runtime, and opens PoketicOnlineLoginActivity with
 * the new attempt id. preparePoketicOnlineRuntime probes the gateway over verified TLS; if the
 * attempt is still current, it stores a loopback server and a GameRuntime and starts a bridge
 * thread whose upstream sockets come from openGateway. When the login returns, onActivityResult
 * starts that runtime only if the result names the same, still current attempt; status lines from
 * other threads reach the screen through postStatus.
 */
package org.fenvedor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Launcher Activity: the game screen with an online entry for each game version. It owns the
 * online attempt and the secure local transport that the game runtime joins the gateway through.
 */
public final class GameActivity extends Activity {
    /**
     * Only results carrying this request code are handled; onActivityResult returns early on any
     * other.
     */
    private static final int REQUEST_ONLINE_LOGIN = 1;
    /**
     * Guards lastAttemptId, currentAttemptId, bridgeServer and preparedRuntime, which the UI
     * thread, the bridge's running check and the preparation call all read or change.
     */
    private static final Object lock = new Object();
    /**
     * Only grows and is pre-incremented, so the first attempt is 1 and 0 never names an attempt.
     */
    private static long lastAttemptId;
    /**
     * 0 means no attempt is current; isPoketicOnlineAttemptCurrent also demands a positive id, so
     * asking about 0 gives false even then.
     */
    private static long currentAttemptId;
    /**
     * Loopback server of the current prepared attempt; null before preparation and after
     * replacement or cancellation.
     */
    private static ServerSocket bridgeServer;
    /**
     * Set by preparePoketicOnlineRuntime, read by onActivityResult, and cleared whenever the
     * attempt changes, so a late result cannot start a runtime built for an older attempt.
     */
    private static GameRuntime preparedRuntime;
    /** Weak so that a bridge or runtime thread does not keep a closed screen alive. */
    private static java.lang.ref.WeakReference<GameActivity> screen =
        new java.lang.ref.WeakReference<GameActivity>(null);

    /**
     * Built in onCreate; postStatus appends to it only on the UI thread.
     */
    private TextView statusText;

    /**
     * After taps on red then gold give ids 1 and 2, only 2 is current; ids of 0 or below never
     * are.
     */
    static boolean isPoketicOnlineAttemptCurrent(long attemptId) {
        synchronized(lock) {
            return attemptId > 0L && attemptId == currentAttemptId;
        }
    }

    static void cancelPoketicOnlineAttempt(long attemptId) {
        synchronized(lock) {
            // A stale id changes nothing, so a login screen for attempt 1 closing late cannot
            // cancel attempt 2.
            if(attemptId == currentAttemptId) replaceAttempt(0L);
        }
    }

    /**
     * Caller holds the lock. Closing the server socket ends a bridge blocked in accept; its
     * running check then fails, so it stops without a report.
     */
    private static void replaceAttempt(long attemptId) {
        // The id, runtime and server change together under the caller's lock, so the running check
        // and onActivityResult never see a new id beside an old server or runtime.
        currentAttemptId = attemptId;
        preparedRuntime = null;
        if(bridgeServer != null) {
            try {
                // A failed close is ignored; the field is cleared either way, so the next attempt
                // starts with no server.
                bridgeServer.close();
            } catch(IOException ignored) {
            }
            bridgeServer = null;
        }
    }

    /**
     * Checks the gateway, then relays the runtime's local connection to it; null on success, else
     * a code that PoketicOnlineLoginActivity.describeTransportError knows.
     */
    static String preparePoketicOnlineRuntime(String gameVersion, String ticket,
            String gatewayUrl, String zone, String shard, final long attemptId,
            String chatToken, String chatUrl) {
        // Kept final so the anonymous upstream source below can reopen the same gateway for each
        // relayed connection.
        final String host;
        final int port;
        final ServerSocket server;
        try {
            URI gateway = new URI(gatewayUrl);
            host = gateway.getHost();
            // With no port in the URL this is -1; the socket address then cannot be built and the
            // probe fails as secure_transport_unreachable.
            port = gateway.getPort();
            // A first connection proves the gateway reachable and its identity verified before
            // the runtime is handed anything.
            openGateway(host, port).close();
            // Port 0 takes any free port, and backlog 1 queues a single waiting client; binding to
            // loopback keeps the listener off outside networks.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch(LocalTransportBridge.BridgeAttachException failure) {
            return failure.reason;
        } catch(Exception failure) {
            // URI syntax errors and a failure to open the loopback server both end here.
            return "secure_transport_configuration_failed";
        }
        synchronized(lock) {
            // The probe ran outside the lock, so the attempt may have been replaced or cancelled
            // meanwhile; the new server is then closed and nothing is stored.
            if(attemptId != currentAttemptId) {
                try {
                    server.close();
                } catch(IOException ignored) {
                }
                return "secure_transport_configuration_failed";
            }
            bridgeServer = server;
            // The runtime is given the loopback port, which is where it connects instead of to the
            // gateway directly.
            preparedRuntime = new GameRuntime(attemptId, gameVersion, server.getLocalPort(),
                ticket, zone, shard, chatToken, chatUrl);
        }
        LocalTransportBridge bridge = new LocalTransportBridge(server,
            new LocalTransportBridge.RunningCheck() {
                @Override public boolean isRunning() {
                    // Replacing or cancelling the attempt makes this false, and replaceAttempt
                    // also closes the server, so both paths stop the bridge.
                    return isPoketicOnlineAttemptCurrent(attemptId);
                }
            },
            new LocalTransportBridge.UpstreamSocketSource() {
                @Override public Socket openUpstream()
                        throws LocalTransportBridge.BridgeAttachException {
                    // Each relayed connection gets its own freshly verified TLS socket; a
                    // failure's code becomes the rejection reason, as LocalTransportBridgeTest
                    // shows.
                    return openGateway(host, port);
                }
            },
            new LocalTransportBridge.BridgeListener() {
                @Override public void onAccepted(Socket downstream, Socket upstream) {
                    postStatus("Secure game connection open.");
                }
                @Override public void onRejected(Socket downstream, String reason) {
                    postStatus("Secure game connection refused: " + reason);
                }
                @Override public void onClosed(Socket downstream, Socket upstream) {
                    postStatus("Secure game connection closed.");
                }
            }, 30_000, 30_000, 8, 0L);
        // Returns null as soon as the thread starts; the relay itself runs on that thread.
        new Thread(bridge, "Poketic-TLS-Bridge").start();
        return null;
    }

    /** Opens a TLS connection whose certificate is trusted and names the gateway's host. */
    private static Socket openGateway(String host, int port)
            throws LocalTransportBridge.BridgeAttachException {
        Socket plain = new Socket();
        try {
            // Connecting the plain socket first applies a 10-second connect limit before TLS is
            // layered on.
            plain.connect(new InetSocketAddress(host, port), 10_000);
            // This 15-second read limit covers the handshake: a gateway that accepts TCP but never
            // answers fails as secure_transport_timeout.
            plain.setSoTimeout(15_000);
            // autoClose true ties the plain socket's closing to the TLS socket's.
            SSLSocket socket = (SSLSocket)SSLContext.getDefault().getSocketFactory()
                .createSocket(plain, host, port, true);
            SSLParameters parameters = socket.getSSLParameters();
            // Without an identification algorithm a raw SSLSocket checks trust but not the name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // Checks the chain against the default trust store and, through HTTPS identification,
            // that the certificate names host.
            socket.startHandshake();
            // Cleared after the handshake so a relayed connection that stays idle is not cut off
            // by the probe's limit.
            socket.setSoTimeout(0);
            return socket;
        } catch(Exception failure) {
            try {
                // The plain socket is closed on every failure, including those before the TLS
                // wrapper exists.
                plain.close();
            } catch(IOException ignored) {
            }
            throw new LocalTransportBridge.BridgeAttachException(transportCode(failure), failure);
        }
    }

    /**
     * A handshake timeout is a SocketTimeoutException, not an SSLException, so it maps to timeout;
     * refused connections, unknown hosts and bad ports fall through to unreachable.
     */
    private static String transportCode(Exception failure) {
        if(failure instanceof SocketTimeoutException) return "secure_transport_timeout";
        if(failure instanceof SSLException) return "secure_transport_verification_failed";
        if(failure instanceof GeneralSecurityException)
            return "secure_transport_configuration_failed";
        return "secure_transport_unreachable";
    }

    /** Adds a line to the status of the game screen, if one is open. */
    private static void postStatus(final String status) {
        // The reference holds the most recently created screen; once that is collected, the status
        // is dropped.
        final GameActivity activity = screen.get();
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Each status becomes a new line below the existing text, changed on the UI thread
                // as TextView requires.
                activity.statusText.append("\n" + status);
            }
        });
    }

    /** Stands where the native game's online menu entry would be. */
    private void openOnlineLogin(String gameVersion) {
        long attemptId;
        synchronized(lock) {
            // The pre-increment under the lock gives each tap a fresh id, and replaceAttempt makes
            // every earlier one stale at once.
            attemptId = ++lastAttemptId;
            replaceAttempt(attemptId);
        }
        statusText.setText("Online sign-in for " + gameVersion + " is open.");
        Intent intent = new Intent(this, PoketicOnlineLoginActivity.class);
        // The login screen returns this id in its result, and onActivityResult compares it with
        // the prepared runtime's.
        intent.putExtra("poketic_online_runtime_attempt", attemptId);
        intent.putExtra("poketic_online_game_version", gameVersion);
        startActivityForResult(intent, REQUEST_ONLINE_LOGIN);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != REQUEST_ONLINE_LOGIN) return;
        final GameRuntime runtime;
        synchronized(lock) {
            // Copied under the lock; the checks below use this copy even if another thread
            // replaces the attempt.
            runtime = preparedRuntime;
        }
        // Any failed check shows the cancel message. For example, a result for attempt 1 arriving
        // after attempt 2 prepared its runtime has a mismatched id.
        if(resultCode != RESULT_OK || data == null || runtime == null ||
            !data.getBooleanExtra("poketic_online_runtime_prepared", false) ||
            data.getLongExtra("poketic_online_runtime_attempt", -1L) != runtime.attemptId ||
            !isPoketicOnlineAttemptCurrent(runtime.attemptId)) {
            statusText.setText("Online sign-in was cancelled.");
            return;
        }
        statusText.setText("Signed in; starting online play for " + runtime.gameVersion + ".");
        // Runtime status lines go through postStatus, so they are moved onto the UI thread.
        runtime.startOnline(new GameRuntime.Listener() {
            @Override public void onRuntimeStatus(String status) {
                postStatus(status);
            }
        });
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Stored first so that postStatus calls from threads of an attempt started here reach this
        // screen.
        screen = new java.lang.ref.WeakReference<GameActivity>(this);
        // Converts 20 density-independent pixels to pixels; at density 2.0 the padding is 40.
        int p = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(p, p, p, p);
        root.setBackgroundColor(0xFF080D1D);

        TextView title = new TextView(this);
        title.setText("POKETIC RECOMP");
        title.setTextSize(24);
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(this);
        statusText.setText("Choose a game version to play online.");
        statusText.setTextSize(14);
        statusText.setTextColor(0xFFB9C7E6);
        statusText.setPadding(0, p, 0, p);
        root.addView(statusText, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // One button per version; the upper-cased label, e.g. PLAY RED ONLINE, is the text the
        // tests tap.
        for(final String gameVersion : new String[] {"red", "gold"}) {
            Button online = new Button(this);
            // Locale.ROOT keeps the label the same under every device locale.
            online.setText("PLAY " + gameVersion.toUpperCase(java.util.Locale.ROOT) + " ONLINE");
            online.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openOnlineLogin(gameVersion);
                }
            });
            root.addView(online, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
    }
}
