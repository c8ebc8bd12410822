/*
 * Opens one shared Bluetooth serial-port GPS connection. open checks the config, and the private
 * constructor then builds a btspp URL and connects a BluetoothLink. Only one instance exists at a
 * time: open throws while one is held, and close releases it. Input and listener calls go to the
 * link. The state field is a plain int, set to 2 on construction and to 3 after close disconnects
 * the link.
 */
package unnamed;

import java.io.IOException;

final class BtGpsConnection extends GpsConnection {
    private static BtGpsConnection instance = null;
    private BluetoothLink link = null;
    private String url = null;
    private int state;

    public static GpsConnection open(ConnectionConfig cfg) throws GpsConnectionException, IOException {
        if (instance != null) {
            throw new GpsConnectionException("Bluetooth GPS socket already in use.");
        }

        // The config is valid only when retries is at least 1, timeout is at least 1 when enabled,
        // mode is not 1, and the address is non-null. For example, retries 0 makes open return
        // null without connecting.
        boolean valid;
        if (cfg.getRetries() < 1) {
            valid = false;
        } else if (cfg.isEnabled() && cfg.getTimeout() < 1) {
            valid = false;
        } else if (cfg.getMode() == 1) {
            valid = false;
        } else {
            valid = cfg.getAddress() != null;
        }

        if (valid) {
            if (instance == null) {
                instance = new BtGpsConnection(cfg.getAddress(), null);
            }
            return instance;
        }
        return null;
    }

    private BtGpsConnection(String address, String uuid) throws IOException {
        this.state = 2;
        // Tries channel 1, then channel 2; the second failure is rethrown.
        for (int port = 1; port <= 2; port++) {
            try {
                String s = Integer.toString(port);
                String url = address;

                String normalized;
                if (s == null || url == null) {
                    normalized = null;
                } else {
                    StringBuffer sb = new StringBuffer();

                    if (!url.substring(0, "btspp://".length())
                            .equalsIgnoreCase("btspp://")) {
                        sb.append("btspp://");
                    }

                    sb.append(url);

                    if (url.indexOf(':', "btspp://".length() + 1) < 0) {
                        sb.append(':');
                        sb.append(s);
                    }

                    if (url.indexOf(';') < 0) {
                        sb.append(";master=false;encrypt=false;authenticate=false");
                    }

                    normalized = sb.toString();
                }
                this.url = normalized;
                normalized = this.url;

                BluetoothLink bl = new BluetoothLink(this, normalized);
                bl.connect();
                this.link = bl;

                return;
            } catch (IOException ex) {
                if (port == 2) throw ex;
            }
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int s) {
        this.state = s;
    }

    protected final Animation getInput() {
        return this.link.getInput();
    }

    public final void setLocationListener(ResultListener listener, int mode, int count, int device) {
        // The mode, count and device arguments are ignored, and the link always gets the fixed
        // value 2.
        this.link.setListener(listener, 2);
    }

    /**
     * The state and the listener change only when a link exists, but the singleton slot is always
     * cleared so open can run again.
     */
    public final void close() {
        if (this.link != null) {
            this.link.disconnect();
            this.state = 3;

            this.link.setListener(null, -1);
        }
        instance = null;
        super.close();
    }
}
