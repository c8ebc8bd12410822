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
                double lat = degrees(fix.summary, 2);
                double lon = degrees(fix.note, 3);
                if (fix.rating == 'S') {
                    lat = -lat;
                }
                if (fix.level == 'W') {
                    lon = -lon;
                }
                float alt = fix.id == null ? Float.NaN : Float.parseFloat(fix.id);
                int satellites = fix.url == null ? 0 : Integer.parseInt(fix.url.trim());
                float hdop = fix.description == null || fix.description.length() == 0 ? Float.NaN
                        : Float.parseFloat(fix.description.trim());
                coordinates = new AccuracyCoordinates(lat, lon, alt, hdop * 5, Float.NaN, satellites);
                valid = fix.author != null && fix.author.length() > 0 && !fix.author.equals("0");
            } catch (Exception e) {
                valid = false;
            }
            try {
                speed = Float.parseFloat(fix.notes) * 0.514444f;
                course = Float.parseFloat(fix.extra);
            } catch (Exception e) {
            }
            try {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fix.typeCode.substring(0, 2)));
                c.set(Calendar.MONTH, Integer.parseInt(fix.typeCode.substring(2, 4)) - 1);
                c.set(Calendar.YEAR, 2000 + Integer.parseInt(fix.typeCode.substring(4, 6)));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fix.title.substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(fix.title.substring(2, 4)));
                c.set(Calendar.SECOND, Integer.parseInt(fix.title.substring(4, 6)));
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
