/*
 * Accepts local TCP connections on the given server socket one at a time and opens a matching
 * upstream socket for each through the supplied source. It then pipes bytes both ways until either
 * side ends. Each pair is fully relayed and closed before the next accept, so at most one pair is
 * live at a time. The loop stops on a connection cap, a runtime limit, an accept timeout, an
 * attach failure, any other I/O error, or when the running check turns false. Refusals are
 * reported through the listener, and the server socket is closed when run returns.
 */
package org.fenvedor.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class LocalTransportBridge implements Runnable {
    interface RunningCheck {
        boolean isRunning();
    }

    interface UpstreamSocketSource {
        Socket openUpstream() throws BridgeAttachException;
    }

    interface BridgeListener {
        void onAccepted(Socket downstream, Socket upstream);
        void onRejected(Socket downstream, String reason);
        void onClosed(Socket downstream, Socket upstream);
    }

    /**
     * Carries a reason string that run passes unchanged to onRejected when opening the upstream
     * socket fails.
     */
    static final class BridgeAttachException extends IOException {
        final String reason;

        BridgeAttachException(String reason, Throwable cause) {
            super(reason, cause);
            this.reason = reason;
        }
    }

    private final ServerSocket serverSocket;
    private final RunningCheck running;
    private final UpstreamSocketSource upstreamSource;
    private final BridgeListener listener;
    /**
     * Accept timeout used while no connection has yet been relayed; acceptTimeoutMs applies after
     * the first one.
     */
    private final int firstAcceptTimeoutMs;
    private final int acceptTimeoutMs;
    /**
     * Zero or less disables the connection cap.
     */
    private final int maxConnections;
    /**
     * In milliseconds from the start of run; zero or less disables the limit.
     */
    private final long runtimeLimitMs;

    LocalTransportBridge(ServerSocket serverSocket, RunningCheck running,
                         UpstreamSocketSource upstreamSource, BridgeListener listener,
                         int firstAcceptTimeoutMs, int acceptTimeoutMs,
                         int maxConnections, long runtimeLimitMs) {
        this.serverSocket = serverSocket;
        this.running = running;
        this.upstreamSource = upstreamSource;
        this.listener = listener;
        this.firstAcceptTimeoutMs = firstAcceptTimeoutMs;
        this.acceptTimeoutMs = acceptTimeoutMs;
        this.maxConnections = maxConnections;
        this.runtimeLimitMs = runtimeLimitMs;
    }

    @Override
    public void run() {
        Socket accepted = null;
        Socket upstream = null;
        int acceptedCount = 0;
        long runtimeStart = System.nanoTime();
        try {
            while (running.isRunning()) {
                // acceptedCount counts finished relays, so with maxConnections 3 the fourth pass
                // reports the limit and stops.
                if (maxConnections > 0 && acceptedCount >= maxConnections) {
                    listener.onRejected(null, "local_transport_limit");
                    break;
                }
                if (isRuntimeExpired(runtimeStart)) {
                    listener.onRejected(null, "runtime_expired");
                    break;
                }
                upstream = null;
                try {
                    // Per ServerSocket, a timeout of zero makes accept wait with no limit.
                    serverSocket.setSoTimeout(acceptedCount == 0
                            ? firstAcceptTimeoutMs : acceptTimeoutMs);
                    accepted = serverSocket.accept();
                    // Rechecked after the blocking accept, so a shutdown during the wait drops the
                    // new socket without reporting it.
                    if (!running.isRunning()) {
                        break;
                    }
                    accepted.setTcpNoDelay(true);
                    try {
                        upstream = upstreamSource.openUpstream();
                    } catch (BridgeAttachException attachFailure) {
                        // Failures seen after shutdown are not reported.
                        if (running.isRunning()) {
                            listener.onRejected(accepted, attachFailure.reason);
                        }
                        break;
                    }
                    if (!running.isRunning()) {
                        break;
                    }
                    // onClosed sits in a finally, so every onAccepted is paired with it even if
                    // relay throws.
                    listener.onAccepted(accepted, upstream);
                    try {
                        relay(accepted, upstream);
                    } finally {
                        listener.onClosed(accepted, upstream);
                    }
                    acceptedCount++;
                } catch (SocketTimeoutException timeout) {
                    // Only a timeout before the first relay is reported; later timeouts end the
                    // loop quietly.
                    if (running.isRunning() && acceptedCount == 0) {
                        listener.onRejected(null, "local_transport_timeout");
                    }
                    break;
                } catch (IOException ignored) {
                    if (running.isRunning()) {
                        listener.onRejected(accepted, "local_transport_unavailable");
                    }
                    break;
                } finally {
                    // Closing and nulling here on every pass, whether relayed, rejected or failed,
                    // leaves the outer finally nothing to close twice.
                    closeQuietly(accepted);
                    accepted = null;
                    closeQuietly(upstream);
                    upstream = null;
                }
            }
        } finally {
            closeQuietly(accepted);
            closeQuietly(upstream);
            closeServer(serverSocket);
        }
    }

    private boolean isRuntimeExpired(long runtimeStart) {
        if (runtimeLimitMs <= 0L) {
            return false;
        }
        // Example: runtimeLimitMs 5000 expires once 5,000,000,000 ns have elapsed since run began.
        return System.nanoTime() - runtimeStart >= runtimeLimitMs * 1_000_000L;
    }

    /**
     * Copies the second socket's input to the first on a daemon thread while the calling thread
     * copies the other way. When either direction ends or fails, it closes both sockets, which
     * makes the other copy's blocked read fail so that it finishes too. The caller returns when
     * its own direction ends and does not join the inbound thread.
     */
    private static void relay(Socket firstSocket, Socket secondSocket) {
        Thread inboundThread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    copyStream(secondSocket.getInputStream(), firstSocket.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    closeQuietly(firstSocket);
                    closeQuietly(secondSocket);
                }
            }
        }, "Poketic-TLS-Inbound");
        // Daemon status keeps a still-blocked inbound copy from holding the JVM open.
        inboundThread.setDaemon(true);
        inboundThread.start();
        try {
            copyStream(firstSocket.getInputStream(), secondSocket.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            closeQuietly(firstSocket);
            closeQuietly(secondSocket);
        }
    }

    // Copies until end of stream; fails once more than 1 GiB has passed in this direction.
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        long copied = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            copied += read;
            // The check runs before the write, so the read that crosses the limit is never
            // forwarded: with exactly 1 GiB copied, a further 16384-byte read throws instead of
            // being sent.
            if (copied > 1024L * 1024L * 1024L) {
                throw new IOException("Poketic bridge byte limit reached");
            }
            output.write(buffer, 0, read);
            // Flushing each chunk forwards data at once instead of waiting for more input.
            output.flush();
        }
    }

    /**
     * Null is skipped, and close errors are dropped because the socket is being discarded.
     */
    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeServer(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
