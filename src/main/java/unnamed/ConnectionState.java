/*
 * Holds a config, the connection opened from it, and a three-valued result. The result stays null
 * until markSuccess or markFailed sets it to TRUE or FALSE.
 */
package unnamed;

public final class ConnectionState {
    private ConnectionConfig config;
    private Boolean result;
    private GpsConnection link;

    public final ConnectionConfig getConfig() {
        return this.config;
    }

    public final void setConfig(ConnectionConfig c) {
        this.config = c;
    }

    public final Boolean getResult() {
        return this.result;
    }

    public final void markSuccess() {
        this.result = Boolean.TRUE;
    }

    public final void markFailed(String msg, String url) {
        this.result = Boolean.FALSE;
    }

    public final GpsConnection getLink() {
        return this.link;
    }

    public final void setLink(GpsConnection l) {
        this.link = l;
    }
}
