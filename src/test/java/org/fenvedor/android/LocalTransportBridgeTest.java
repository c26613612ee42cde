/*
 * Drives LocalTransportBridge.run directly on the test thread with short timeouts and records each
 * rejection reason. Upstreams are plain loopback sockets to a listening server, so the tests
 * observe how each run ends rather than what it relays.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How the bridge's runs end; its relay is tested through GameActivity. */
public class LocalTransportBridgeTest {
    /**
     * Shared by every run in a test, so the tests clear it between runs.
     */
    private final List<String> rejections = new ArrayList<String>();
    private final ServerSocket gateway = server();

    private static ServerSocket server() {
        try {
            return new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        } catch(IOException failure) {
            throw new AssertionError(failure);
        }
    }

    /** Runs a bridge to the gateway socket, with waiting clients that close at once. */
    private List<String> run(int clients, int maxConnections) throws IOException {
        ServerSocket local = server();
        for(int i = 0; i < clients; i++)
            new Socket(InetAddress.getLoopbackAddress(), local.getLocalPort()).close();
        // run is called rather than started on a thread, so this returns only when the bridge's
        // run ends; the running check is always true, so it never stops the run.
        new LocalTransportBridge(local, new LocalTransportBridge.RunningCheck() {
            public boolean isRunning() { return true; }
        }, new LocalTransportBridge.UpstreamSocketSource() {
            public Socket openUpstream() throws LocalTransportBridge.BridgeAttachException {
                try {
                    return new Socket(InetAddress.getLoopbackAddress(), gateway.getLocalPort());
                } catch(IOException failure) {
                    throw new LocalTransportBridge.BridgeAttachException(
                        "secure_transport_unreachable", failure);
                }
            }
        }, new LocalTransportBridge.BridgeListener() {
            public void onAccepted(Socket downstream, Socket upstream) {}
            public void onRejected(Socket downstream, String reason) { rejections.add(reason); }
            public void onClosed(Socket downstream, Socket upstream) {}
        }, 300, 300, maxConnections, 0L).run();
        return rejections;
    }

    @Test public void noClientTimesOutAndACappedRunEndsAtItsLimit() throws Exception {
        assertEquals(List.of("local_transport_timeout"), run(0, 0));
        rejections.clear();
        // Two waiting clients against a cap of 1 yield one limit rejection.
        assertEquals(List.of("local_transport_limit"), run(2, 1));
        rejections.clear();
        // Served clients end an uncapped run with a silent timeout.
        assertEquals(List.of(), run(2, 0));
    }

    @Test public void anUpstreamThatCannotOpenIsReportedWithItsReason() throws Exception {
        // Closing the gateway first makes every openUpstream throw, and its reason reaches
        // onRejected unchanged.
        gateway.close();
        assertEquals(List.of("secure_transport_unreachable"), run(1, 0));
    }
}
