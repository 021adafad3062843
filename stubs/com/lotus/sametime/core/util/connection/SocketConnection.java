/* Stand-in for the Sametime Java toolkit: a plain TCP connection to the server. */
package com.lotus.sametime.core.util.connection;

public class SocketConnection extends Connection {
    public SocketConnection(int port, int timeoutMillis) {
        super(port, timeoutMillis);
    }
}
