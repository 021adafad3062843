/* Stand-in for the Sametime Java toolkit: a client of a line protocol over TCP. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.SocketConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CommunityService {
    static final int LOST = 0x80000001;
    static final int CONNECT_FAILED = 0x80000002;

    private final List<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<String[]>> handlers = new CopyOnWriteArrayList<>();
    private volatile Connection[] connections = new Connection[0];
    private volatile long reconnectSeconds = 60;
    private volatile short loginType;
    private volatile Link current;

    public void addLoginListener(LoginListener l) {
        loginListeners.add(l);
    }

    public void removeLoginListener(LoginListener l) {
        loginListeners.remove(l);
    }

    public void addServiceListener(ServiceListener l) {
        serviceListeners.add(l);
    }

    public void removeServiceListener(ServiceListener l) {
        serviceListeners.remove(l);
    }

    public void setConnectivity(Connection[] connections) {
        this.connections = connections == null ? new Connection[0] : connections.clone();
    }

    /**
     * The attempts count is ignored and no reconnect is ever made. The interval only sets how long
     * a failed connect waits, or until stop, before CONNECT_FAILED is reported. The toolkit
     * instead retries the login at that interval.
     */
    public void enableAutomaticReconnect(int attempts, long intervalSeconds) {
        reconnectSeconds = intervalSeconds;
    }

    public void setLoginType(short loginType) {
        this.loginType = loginType;
    }

    public void loginByPassword(String host, String name, String password) {
        Link link = new Link(host, "LOGIN " + name + " " + password);
        replace(link);
        Thread t = new Thread(link, "sametime-connection");
        t.setDaemon(true);
        t.start();
    }

    public void logout() {
        Link link = current;
        if (link != null) {
            link.write("LOGOUT");
            if (link.stop()) {
                finish(link, 0, false);
            }
        }
    }

    /* Components see each server line as fields, plus LOGGEDOUT or LOST <hex> when a connection ends. */
    public void addLineHandler(Consumer<String[]> handler) {
        handlers.add(handler);
    }

    public boolean send(String head, String text) {
        Link link = current;
        return link != null && link.write(text == null ? head : head + " " + encode(text));
    }

    public void close() {
        replace(null);
    }

    private void replace(Link next) {
        Link old;
        synchronized (this) {
            old = current;
            current = next;
        }
        if (old != null) {
            old.stop();
        }
    }

    private void finish(Link link, int reason, boolean lost) {
        synchronized (this) {
            if (current == link) {
                current = null;
            }
        }
        handle(new String[] {lost ? "LOST" : "LOGGEDOUT", Integer.toHexString(reason)});
        if (lost) {
            for (ServiceListener l : serviceListeners) {
                l.serviceUnavailable(new ServiceEvent());
            }
        }
        LoginEvent e = new LoginEvent(reason);
        for (LoginListener l : loginListeners) {
            l.loggedOut(e);
        }
    }

    private void handle(String[] fields) {
        for (Consumer<String[]> h : handlers) {
            h.accept(fields);
        }
    }

    static String encode(String s) {
        return s.replace("\\", "\\\\").replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n");
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static int fieldCount(String command) {
        switch (command) {
            case "LOGGEDOUT":
            case "ENTERED":
                return 2;
            case "IM":
            case "ENTERFAILED":
            case "LEFT":
                return 3;
            case "PLACETEXT":
                return 4;
            default:
                return 1;
        }
    }

    private final class Link implements Runnable {
        volatile boolean done;
        private final CountDownLatch stopped = new CountDownLatch(1);
        private final Socket socket = new Socket();
        private final String host;
        private final String login;
        private final Connection target;
        private final long waitSeconds = reconnectSeconds;
        private Writer out;

        Link(String host, String login) {
            this.host = host;
            this.login = login;
            Connection found = null;
            // Only the first SocketConnection is used, and any other Connection, such as
            // HttpConnection, is skipped. The toolkit instead tries the listed connections in
            // turn.
            for (Connection c : connections) {
                if (found == null && c instanceof SocketConnection) {
                    found = c;
                }
            }
            target = found;
        }

        public void run() {
            BufferedReader in;
            try {
                if (target == null) {
                    throw new IOException("no SocketConnection");
                }
                socket.connect(new InetSocketAddress(host, target.getPort()), target.getTimeoutMillis());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                }
                write(login);
            } catch (IOException e) {
                try {
                    stopped.await(waitSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                if (stop()) {
                    finish(this, CONNECT_FAILED, false);
                }
                return;
            }
            try {
                for (String line; (line = in.readLine()) != null && !done; ) {
                    try {
                        dispatch(line);
                    } catch (NumberFormatException ignored) {
                    } catch (RuntimeException e) {
                        /* A bad line or a failing listener must not end the connection. */
                        Thread t = Thread.currentThread();
                        t.getUncaughtExceptionHandler().uncaughtException(t, e);
                    }
                }
            } catch (IOException ignored) {
            }
            if (stop()) {
                finish(this, LOST, true);
            }
        }

        private void dispatch(String line) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            String[] f = line.split(" ", fieldCount(command));
            if (command.equals("LOGGEDIN")) {
                LoginEvent e = new LoginEvent(0);
                for (LoginListener l : loginListeners) {
                    l.loggedIn(e);
                }
                handle(new String[] {command});
                for (ServiceListener l : serviceListeners) {
                    l.serviceAvailable(new ServiceEvent());
                }
            } else if (f.length == fieldCount(command) && f.length > 1) {
                if (command.equals("LOGGEDOUT")) {
                    int reason = Integer.parseUnsignedInt(f[1], 16);
                    if (stop()) {
                        finish(this, reason, false);
                    }
                    return;
                }
                if (command.equals("IM") || command.equals("PLACETEXT")) {
                    f[f.length - 1] = decode(f[f.length - 1]);
                }
                handle(f);
            }
        }

        synchronized boolean write(String line) {
            if (out == null) {
                return false;
            }
            try {
                out.write(line);
                out.write('\n');
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        synchronized boolean stop() {
            if (done) {
                return false;
            }
            done = true;
            stopped.countDown();
            out = null;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return true;
        }
    }
}
