package org.fenvedor.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native game runtime (the engine), not a rebuild of it: it is handed the
 * prepared online attempt and, when started, joins the gateway through the local bridge port and
 * tells what the gateway answered.
 */
final class GameRuntime {
    /** Hears how the runtime's online start goes. */
    interface Listener {
        void onRuntimeStatus(String status);
    }

    final long attemptId;
    final String gameVersion;
    final int localPort;
    private final String ticket;
    private final String zone;
    private final String shard;
    // Held as the engine would hold them for its chat client; the stand-in has no chat.
    private final String chatToken;
    private final String chatUrl;

    GameRuntime(long attemptId, String gameVersion, int localPort, String ticket, String zone,
                String shard, String chatToken, String chatUrl) {
        this.attemptId = attemptId;
        this.gameVersion = gameVersion;
        this.localPort = localPort;
        this.ticket = ticket;
        this.zone = zone;
        this.shard = shard;
        this.chatToken = chatToken;
        this.chatUrl = chatUrl;
    }

    /** Sends the join line through the bridge on a thread of its own and reads one answer. */
    void startOnline(final Listener listener) {
        new Thread(new Runnable() {
            public void run() {
                listener.onRuntimeStatus("Joining " + zone + "/" + shard + " ...");
                try {
                    Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort);
                    try {
                        socket.setSoTimeout(15_000);
                        OutputStream output = socket.getOutputStream();
                        output.write(("JOIN " + ticket + " " + zone + " " + shard + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                        output.flush();
                        String answer = new BufferedReader(new InputStreamReader(
                            socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        listener.onRuntimeStatus("Gateway: "
                            + (answer == null ? "closed the connection" : answer));
                    } finally {
                        socket.close();
                    }
                } catch(Exception failed) {
                    listener.onRuntimeStatus("The game could not join: " + failed.getMessage());
                }
            }
        }, "Poketic-Runtime").start();
    }
}
