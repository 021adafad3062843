/* Stand-in for the Sametime Java toolkit: one way to reach the server. */
package com.lotus.sametime.core.util.connection;

public class Connection {
    private final int port;
    private final int timeoutMillis;

    Connection(int port, int timeoutMillis) {
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    public int getPort() {
        return port;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }
}
