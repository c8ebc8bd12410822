package org.valdedex.src;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.HttpConnection;

/**
 * Bean used to hold a connection and stream, along with the active state and
 * closed flag used by the HTTP requester.
 */
public final class ConnectionState {
    /**
     * Stream of the connection.
     */
    public InputStream inputStream = null;

    /**
     * Stream of the connection.
     */
    public OutputStream outputStream = null;

    /**
     * Connection.
     */
    public HttpConnection connection = null;

    /**
     * Kind of the request, as HttpRequester numbers them.
     */
    public byte kind;

    /**
     * True when closed.
     */
    public boolean closed;

    /**
     * Timer.
     */
    public Timer timer;

    /**
     * Reference to the HTTP requester.
     */
    HttpRequester requester;

    /**
     * Associated worker thread.
     */
    public Thread worker;

    /**
     * Creates a new connection state bound to the given requester.
     *
     * @param owner not used
     * @param requester the requester that owns the connection
     */
    public ConnectionState(final HttpRequester owner, final HttpRequester requester) {
        // Only the second requester is kept; the first argument has no effect.
        this.requester = requester;
        this.kind = 0;
        this.closed = false;
        // The timer field is always null at this point, so every instance creates its own Timer,
        // and with it a background thread.
        if (this.timer == null) {
            this.timer = new Timer();
        }
    }
}
