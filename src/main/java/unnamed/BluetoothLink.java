package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.StreamConnection;

/**
 * The serial link to a Bluetooth GPS receiver: a thread reads its NMEA stream into an NmeaParser
 * and hands each new reading to the listener.
 */
final class BluetoothLink implements Runnable {

    private final BtGpsConnection owner;
    private final String url;
    private StreamConnection connection;
    private InputStream input;
    private volatile boolean running;
    private ResultListener listener;
    private final NmeaParser parser = new NmeaParser();

    BluetoothLink(BtGpsConnection owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    final void connect() throws IOException {
        connection = (StreamConnection) ConnectorThread.openConnection(url, 1, 3000);
        input = connection.openInputStream();
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        byte[] buf = new byte[256];
        try {
            int n;
            while (running && (n = input.read(buf)) != -1) {
                if (n > 0 && parser.feed(buf, n) != 0) {
                    owner.setState(1);
                    ResultListener l = listener;
                    if (l != null) {
                        l.onResult(getInput());
                    }
                }
            }
        } catch (IOException e) {
        }
        if (running) {
            owner.setState(2);
        }
    }

    final synchronized void setListener(ResultListener listener, int mode) {
        this.listener = listener;
    }

    /**
     * The newest reading; before any sentence arrives it is an invalid one.
     */
    final Animation getInput() {
        return new Reading(parser.getFix());
    }

    final void disconnect() {
        running = false;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * One reading decoded from the parser's record: position from $GPRMC/$GPGGA, altitude,
     * satellites and fix quality from $GPGGA, speed (knots), course and date from $GPRMC, and the
     * horizontal dilution from $GPGSA.
     */
    private static final class Reading implements Animation {
        private AccuracyCoordinates coordinates;
        private float speed = Float.NaN;
        private float course = Float.NaN;
        private long timestamp;
        private boolean valid;

        Reading(RecordData fix) {
            if (fix == null) {
                return;
            }
            try {
                double lat = degrees(fix.latitude, 2);
                double lon = degrees(fix.longitude, 3);
                if (fix.northSouth == 'S') {
                    lat = -lat;
                }
                if (fix.eastWest == 'W') {
                    lon = -lon;
                }
                float alt = fix.altitude == null ? Float.NaN : Float.parseFloat(fix.altitude);
                int satellites = fix.satellites == null ? 0 : Integer.parseInt(fix.satellites.trim());
                float hdop = fix.hdop == null || fix.hdop.length() == 0 ? Float.NaN
                        : Float.parseFloat(fix.hdop.trim());
                coordinates = new AccuracyCoordinates(lat, lon, alt, hdop * 5, Float.NaN, satellites);
                valid = fix.fixQuality != null && fix.fixQuality.length() > 0 && !fix.fixQuality.equals("0");
            } catch (Exception e) {
                valid = false;
            }
            try {
                speed = Float.parseFloat(fix.speed) * 0.514444f;
                course = Float.parseFloat(fix.course);
            } catch (Exception e) {
            }
            try {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fix.date.substring(0, 2)));
                c.set(Calendar.MONTH, Integer.parseInt(fix.date.substring(2, 4)) - 1);
                c.set(Calendar.YEAR, 2000 + Integer.parseInt(fix.date.substring(4, 6)));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fix.time.substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(fix.time.substring(2, 4)));
                c.set(Calendar.SECOND, Integer.parseInt(fix.time.substring(4, 6)));
                c.set(Calendar.MILLISECOND, 0);
                timestamp = c.getTime().getTime();
            } catch (Exception e) {
                timestamp = System.currentTimeMillis();
            }
        }

        /**
         * NMEA "ddmm.mmmm" (or "dddmm.mmmm" with three degree digits) to decimal degrees.
         */
        private static double degrees(String value, int degreeDigits) {
            return Integer.parseInt(value.substring(0, degreeDigits))
                    + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
        }

        public final AccuracyCoordinates getCoordinates() {
            return coordinates;
        }

        public final float getCourse() {
            return course;
        }

        public final float getSpeed() {
            return speed;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean isValid() {
            return valid && coordinates != null;
        }
    }
}
