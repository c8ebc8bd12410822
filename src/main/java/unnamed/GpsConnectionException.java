package unnamed;

/**
 * A Bluetooth GPS socket could not be had because one is already open.
 */
public class GpsConnectionException extends GpsBusyException {
    public GpsConnectionException(String message) {
        super(message);
    }
}
