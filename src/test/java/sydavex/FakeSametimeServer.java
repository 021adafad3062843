/*
 * Stands in for the chat server on a loopback socket so tests can script both sides of the line
 * protocol. A daemon thread accepts connections, and each connection gets its own daemon reader
 * thread. Every reader adds each received line to one shared pending list under this object's
 * monitor and wakes any waiter. Tests take lines out with next or expect, which remove only the
 * first match and leave earlier non-matching lines queued. They push server lines with send, which
 * goes to the most recent connection.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The test's socket playing the Sametime server: records client lines, sends server lines. */
final class FakeSametimeServer implements AutoCloseable {
    private final ServerSocket server;
    private final List<String> pending = new ArrayList<>();
    private volatile Socket client;
    private volatile PrintWriter out;

    FakeSametimeServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports for the settings file; the
        // backlog is 5 and only loopback connections are accepted.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "fake Sametime server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                BufferedReader in = new BufferedReader(
                  new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Each new connection overwrites out and client, so after a reconnect send and
                // drop act on the newest socket only.
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                client = socket;
                Thread reader = new Thread(() -> {
                    try {
                        for (String line; (line = in.readLine()) != null; ) {
                            // The lambda's this is the enclosing server, so this lock is the same
                            // monitor next waits on, and notifyAll wakes it to scan again.
                            synchronized (this) {
                                pending.add(line);
                                notifyAll();
                            }
                        }
                    } catch (IOException closed) {
                        // the connection ended
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    void send(String line) {
        out.print(line + "\n");
        out.flush();
    }

    /** The first unread client line starting with prefix, waiting up to millis for it; null if none. */
    synchronized String next(String prefix, long millis) throws InterruptedException {
        // With millis 0 the deadline is now, so the list is scanned once and null comes back
        // without waiting; wait releases the monitor so reader threads can add lines in the
        // meantime.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            for (Iterator<String> lines = pending.iterator(); lines.hasNext(); ) {
                String line = lines.next();
                if (line.startsWith(prefix)) {
                    lines.remove();
                    return line;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    synchronized void clear() {
        pending.clear();
    }

    String expect(String prefix) throws InterruptedException {
        String line = next(prefix, 10000);
        assertNotNull(line, "no client line starting with " + prefix);
        return line;
    }

    /**
     * Closes only the client socket, which the program sees as a lost connection while the
     * listening socket keeps accepting.
     */
    void drop() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        // Closing the listening socket makes accept throw, which ends the acceptor thread.
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
