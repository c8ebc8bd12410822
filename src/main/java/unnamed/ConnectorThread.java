package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connector.open runs on its own thread, so the caller can stop waiting after a timeout instead of
 * blocking inside the open call.
 */
public final class ConnectorThread extends Thread {
    private final String address;
    private final int mode;
    private final int timeout;
    private StreamConnection connection;
    private Exception error;

    /**
     * Every exception is stored rather than thrown, so awaitConnection can rethrow it on the
     * caller's thread. The open runs outside the lock, so the caller's wait can time out.
     */
    public final void run() {
        try {
            this.connection = (StreamConnection) Connector.open(this.address, this.mode, true);
        } catch (IOException e) {
            this.error = e;
        } catch (SecurityException e) {
            this.error = e;
        } catch (Exception e) {
            this.error = e;
        }

        synchronized (this) {
            notifyAll();
        }
    }

    private synchronized StreamConnection awaitConnection()
            throws IOException {
        try {
            // Unless the open has already ended, the wait ends on notifyAll or after timeout
            // milliseconds. An interrupt is ignored, and the checks below then decide the outcome.
            if (this.connection == null && this.error == null)
                wait(this.timeout);
        } catch (InterruptedException ex) {
        }

        if (this.error != null) {
            if (this.error instanceof ConnectionNotFoundException)
                throw (ConnectionNotFoundException) this.error;
            if (this.error instanceof SecurityException)
                throw (SecurityException) this.error;
            if (this.error instanceof IOException)
                throw (IOException) this.error;
            if (this.error instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) this.error;
            }
            throw (RuntimeException) this.error;
        }

        return this.connection;
    }

    public static Connection openConnection(String url, int attempts, int perAttemptTimeout) throws IOException {
        // Mode 3 is Connector.READ_WRITE. Each attempt waits perAttemptTimeout ms; an error ends
        // them at once.
        for (int attempt = 1; ; attempt++) {
            ConnectorThread helper = new ConnectorThread(url, 3, perAttemptTimeout);
            helper.start();

            StreamConnection status = helper.awaitConnection();
            // Null means the wait ended with neither a connection nor an error.
            if (status != null) {
                return status;
            }
            try {
                helper.interrupt();
            } catch (Exception ignored) {
            }

            if (attempt >= attempts) {
                throw new ConnectionNotFoundException(new StringBuffer().append("Connection attempt timed out to ").append(url).toString());
            }
        }
    }

    private ConnectorThread(String address, int mode, int timeout) {
        super("ConnectorHelper");
        this.address = address;
        this.mode = mode;
        this.timeout = timeout;
    }
}
