package org.fenvedor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for one gameplay gateway (a game's server), not a rebuild of it: over TLS on loopback
 * it reads the runtime's line "JOIN ticket zone shard" and welcomes the player only for a ticket
 * that the account stand-in issued for this game version and shard.
 */
final class GameplayGateway implements Runnable {
    private final ServerSocket server;
    private final AccountService accounts;
    private final String gameVersion;

    GameplayGateway(SSLContext tls, int port, AccountService accounts, String gameVersion)
            throws IOException {
        this.accounts = accounts;
        this.gameVersion = gameVersion;
        server = tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this, "Gateway-" + gameVersion);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        try {
            server.close();
        } catch(IOException ignored) {
        }
    }

    @Override public void run() {
        while(!server.isClosed()) {
            try {
                final Socket client = server.accept();
                Thread session = new Thread(new Runnable() {
                    @Override public void run() {
                        serve(client);
                    }
                }, "Gateway-" + gameVersion + "-session");
                session.setDaemon(true);
                session.start();
            } catch(IOException closedOrFailed) {
                // A failed accept, such as a closed server socket, is checked by the loop.
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(15_000);
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(),
                StandardCharsets.UTF_8)).readLine();
            String[] join = line == null ? new String[0] : line.split(" ");
            String player = join.length == 4 && "JOIN".equals(join[0])
                ? accounts.redeemTicket(join[1], gameVersion, join[3]) : null;
            String answer = player == null ? "REFUSED invalid ticket"
                : "WELCOME " + player + " to " + join[3] + " (" + join[2] + ")";
            client.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
        } catch(IOException ignored) {
        } finally {
            try {
                client.close();
            } catch(IOException ignored) {
            }
        }
    }
}
