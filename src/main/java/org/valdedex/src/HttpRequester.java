package org.valdedex.src;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Talks to the server. The server's address is the JAD property Server-URL. Replies of the
 * asynchronous requests reach the listener through QueryThread, keyed by request kind: 1 settings
 * with cell location and version, 2 cell location, 3 version check, 4 search (keyed by its
 * context), 7 e-mail, 8 SMS. Tiles and GPS uploads are fetched on the caller's thread.
 */
public final class HttpRequester {

    /**
     * A request still open after this many milliseconds is closed by its LogTimerTask.
     */
    private static final long TIMEOUT = 30000L;

    private static final double LN2 = 0.6931471805599453;

    private final StreetSmart midlet;

    private final ByteArraySink listener;

    private final Vector connections = new Vector();

    public HttpRequester(StreetSmart midlet, ByteArraySink listener) {
        this.midlet = midlet;
        this.listener = listener;
    }

    final Vector getConnections() {
        return connections;
    }

    final ByteArraySink getListener() {
        return listener;
    }

    /**
     * Number of requests still open.
     */
    public final int getActiveCount() {
        synchronized (connections) {
            return connections.size();
        }
    }

    private StringPair pair(String name, String value) {
        StringPair p = new StringPair(this);
        p.first = name;
        p.second = value == null ? "" : value;
        return p;
    }

    private StringPair[] cellFields() {
        return new StringPair[] { pair("cellid", AppState.cellId), pair("lac", AppState.lac),
                pair("mcc", AppState.countryCode), pair("mnc", AppState.carrierCode),
                pair("version", AppState.version) };
    }

    private void start(byte kind, Object payload, String path, StringPair[] fields, String method) {
        new QueryThread(this, payload, this, kind, path, midlet.getAppProperty("Server-URL"), fields,
                method).start();
    }

    /**
     * With settings, asks for the cell location together with the current version and download
     * links (kind 1); without, for the cell location alone (kind 2).
     */
    public final void requestLocationSettings(boolean withSettings) {
        MyLocationController.cache.collectNetworkInfo();
        start(withSettings ? (byte) 1 : (byte) 2, null, withSettings ? "settings" : "location",
                cellFields(), "GET");
    }

    /**
     * Asks for the current version; the reply arrives as kind 3. Returns whether the request was
     * started.
     */
    public final Boolean checkClientVersion() {
        String base = midlet.getAppProperty("Server-URL");
        if (base == null) {
            return Boolean.FALSE;
        }
        start((byte) 3, null, "version", new StringPair[] { pair("version", AppState.version) }, "GET");
        return Boolean.TRUE;
    }

    /**
     * query is already URL-encoded; location is "lat,lon" or "". The reply reaches the listener
     * keyed by context.
     */
    public final void searchListings(String query, int kind, int radius, String location, Object context) {
        start((byte) kind, context, "search",
                new StringPair[] { pair("q", query), pair("radius", String.valueOf(radius)),
                        pair("location", location) }, "GET");
    }

    /**
     * recipient and message come URL-encoded, as for sendEmail.
     */
    public final void sendSms(String recipient, String message) {
        start((byte) 8, null, "sms", new StringPair[] { pair("to", recipient), pair("text", message) },
                "POST");
    }

    public final void sendEmail(String recipient, String subject, String message) {
        start((byte) 7, null, "email",
                new StringPair[] { pair("to", recipient), pair("subject", subject), pair("text", message) }, "POST");
    }

    /**
     * Closes every open request of the given kind; their replies are dropped.
     */
    public final void cancelByType(byte kind) {
        synchronized (connections) {
            for (int i = connections.size() - 1; i >= 0; i--) {
                ConnectionState state = (ConnectionState) connections.elementAt(i);
                if (state.kind == kind) {
                    state.closed = true;
                    releaseConnectionOf(this, state);
                }
            }
        }
    }

    public final byte[] fetchTile(int column, int row, int zoom) {
        return performRequestOf("tile", midlet.getAppProperty("Server-URL"),
                new StringPair[] { pair("x", String.valueOf(column)), pair("y", String.valueOf(row)),
                        pair("z", String.valueOf(zoom)) }, "GET", new int[1],
                new ConnectionState(this, this), null);
    }

    /**
     * Posts every record of the named record store, one per line.
     */
    public final byte[] uploadGpsData(String storeName) {
        StringBuffer body = new StringBuffer();
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            try {
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        body.append(new String(store.getRecord(id))).append('\n');
                    } catch (Exception deleted) {
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
        return performRequestOf("gps", midlet.getAppProperty("Server-URL"),
                new StringPair[] { pair("records", ConfigStore.urlEncode(body.toString())) }, "POST",
                new int[1], new ConnectionState(this, this), null);
    }

    /**
     * Sends one request and returns the reply body, or null when the request fails, times out or
     * answers with anything but 200. GET sends the fields in the URL, POST as a form body; values
     * are sent as given.
     */
    final byte[] performRequestOf(String path, String baseUrl, StringPair[] fields, String method,
            int[] dataSize, ConnectionState state, Object unused) {
        synchronized (connections) {
            if (!connections.contains(state)) {
                connections.addElement(state);
            }
        }
        try {
            StringBuffer form = new StringBuffer();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    form.append('&');
                }
                form.append(fields[i].first).append('=').append(fields[i].second);
            }
            String url = baseUrl + path;
            boolean post = "POST".equals(method);
            if (!post && form.length() > 0) {
                url = url + "?" + form.toString();
            }
            state.timer.schedule(new LogTimerTask(state, state), TIMEOUT);
            state.connection = (HttpConnection) Connector.open(url);
            state.connection.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            if (post) {
                byte[] body = form.toString().getBytes();
                state.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                state.outputStream = state.connection.openOutputStream();
                state.outputStream.write(body);
                state.outputStream.close();
                state.outputStream = null;
            }
            if (state.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            state.inputStream = state.connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = state.inputStream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            dataSize[0] = out.size();
            return state.closed ? null : out.toByteArray();
        } catch (Exception e) {
            System.out.println("Request " + path + " failed: " + e.toString());
            return null;
        } finally {
            releaseConnectionOf(this, state);
        }
    }

    /**
     * Closes the request's streams, connection and timer and forgets it.
     */
    static void releaseConnectionOf(HttpRequester requester, ConnectionState state) {
        try {
            state.timer.cancel();
        } catch (Exception e) {
        }
        InputStream in = state.inputStream;
        OutputStream out = state.outputStream;
        HttpConnection conn = state.connection;
        state.inputStream = null;
        state.outputStream = null;
        state.connection = null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
        if (requester != null) {
            synchronized (requester.connections) {
                requester.connections.removeElement(state);
            }
        }
    }

    /**
     * e^x: halves x until it is small, sums the series, then squares back.
     */
    public static double exp(double x) {
        if (x < 0) {
            return 1.0 / exp(-x);
        }
        int halvings = 0;
        while (x > 0.5) {
            x /= 2;
            halvings++;
        }
        double term = 1.0;
        double sum = 1.0;
        for (int n = 1; n < 20; n++) {
            term *= x / n;
            sum += term;
        }
        while (halvings-- > 0) {
            sum *= sum;
        }
        return sum;
    }

    /**
     * Natural logarithm: x = m * 2^k with m near 1, then ln m = 2 atanh((m - 1) / (m + 1)).
     */
    public static double ln(double x) {
        if (x <= 0) {
            return Double.NaN;
        }
        int k = 0;
        while (x > 1.4142135623730951) {
            x /= 2;
            k++;
        }
        while (x < 0.7071067811865476) {
            x *= 2;
            k--;
        }
        double y = (x - 1) / (x + 1);
        double y2 = y * y;
        double term = y;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= y2;
        }
        return 2 * sum + k * LN2;
    }

    /**
     * Arctangent: large values through pi/2 - atan(1/x), then the half-angle step until the series
     * converges fast.
     */
    public static double atan(double x) {
        if (x < 0) {
            return -atan(-x);
        }
        if (x > 1) {
            return Math.PI / 2 - atan(1 / x);
        }
        int doublings = 0;
        while (x > 0.2) {
            x = x / (1 + Math.sqrt(1 + x * x));
            doublings++;
        }
        double x2 = x * x;
        double term = x;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -x2;
        }
        return sum * (1 << doublings);
    }

    /**
     * Rounds to the nearest integer, halves upward: 2.5 gives 3 and -2.5 gives -2.
     */
    public static int roundHalfUp(double value) {
        return (int) Math.floor(value + 0.5);
    }
}
