/* Stand-in for the Sametime Java toolkit: an HTTP tunnel, held but never tried. */
package com.lotus.sametime.core.util.connection;

public class HttpConnection extends Connection {
    public HttpConnection(int port, int timeoutMillis) {
        super(port, timeoutMillis);
    }
}
