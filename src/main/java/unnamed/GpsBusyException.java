package unnamed;

/**
 * The GPS link is already held by another user.
 */
public class GpsBusyException extends Exception {
    public GpsBusyException(String message) {
        super(message);
    }
}
