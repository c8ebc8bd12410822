/*
 * Holds the settings that BtGpsConnection.open checks before connecting: retries, timeout, mode,
 * an enabled flag and the device address. Every field starts at zero, false or null, so a fresh
 * config fails that check until retries and address are set. The reset methods and setters only
 * assign.
 */
package unnamed;

public final class ConnectionConfig {
    private int retries = 0;
    private int timeout = 0;
    private int lastCode = 0;
    private int mode = 0;
    private boolean enabled = false;
    private boolean debug = false;
    private String address = null;

    public final int getMode() {
        return this.mode;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final int getRetries() {
        return this.retries;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void resetRetries(int v) {
        this.retries = v;
    }

    public final void resetTimeout(int v) {
        this.timeout = v;
    }

    public final void resetMode(int v) {
        this.mode = v;
    }

    public final void enable(boolean v) {
        this.enabled = v;
    }

    public final void setAddress(String v) {
        this.address = v;
    }
}
