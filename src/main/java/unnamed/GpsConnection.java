package unnamed;

import java.io.IOException;

/**
 * A GPS receiver reached over Bluetooth. At most one connection is open at a time; its latest
 * reading is available through getLocation. States: 1 receiving, 2 not yet receiving, 3 closed.
 */
public abstract class GpsConnection {

    private static GpsConnection current = null;

    public static GpsConnection open(ConnectionConfig cfg) throws GpsBusyException, IOException {
        GpsConnection c = BtGpsConnection.open(cfg);
        if (c != null) {
            current = c;
        }
        return c;
    }

    /**
     * Returns {name, address} for each device in range.
     */
    public static String[][] discoverDevices() throws IOException {
        return new BluetoothDeviceScanner().discoverDevices();
    }

    public static boolean isBluetoothAvailable() {
        try {
            return javax.bluetooth.LocalDevice.getLocalDevice() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when the phone has its own location API.
     */
    public static boolean isSupported() {
        try {
            Class.forName("javax.microedition.location.LocationProvider");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when a Bluetooth GPS can be reached.
     */
    public static boolean isAvailable() {
        return isBluetoothAvailable();
    }

    /**
     * The latest reading of the open connection, or null when none is open.
     */
    public static Animation getLocation() {
        GpsConnection c = current;
        return c == null ? null : c.getInput();
    }

    protected abstract Animation getInput();

    public abstract int getState();

    public abstract void setLocationListener(ResultListener listener, int interval, int timeout, int maxAge);

    public void close() {
        if (current == this) {
            current = null;
        }
    }
}
