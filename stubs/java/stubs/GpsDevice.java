/*
 * Stand-in for a Bluetooth GPS receiver: on BlueCove's emulated Bluetooth stack it is
 * discoverable and offers a serial-port (btspp) service that streams $GPRMC, $GPGGA and $GPGSA
 * sentences, with their checksums, computed from a track file (stub.track, default
 * stubs/data/track.txt: latitude, longitude, altitude, speed in knots, course, satellites). One
 * point a second, looping; a point with fewer than 4 satellites is sent without a fix.
 */
package stubs;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsDevice implements Runnable {

    static final String SERVICE = "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS";

    private final List<double[]> track;

    GpsDevice(List<double[]> track) {
        this.track = track;
    }

    public static List<double[]> readTrack(Path file) throws IOException {
        List<double[]> points = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            double[] p = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                p[i] = Double.parseDouble(f[i]);
            }
            points.add(p);
        }
        return points;
    }

    /**
     * Starts BlueCove's in-process emulator and makes its stack the default for every thread,
     * so the MIDlet's threads find Bluetooth; with a device, also starts the receiver.
     */
    public static void startBluetooth(boolean withDevice) throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        LocalDevice.getLocalDevice();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        if (withDevice) {
            GpsDevice device = new GpsDevice(readTrack(Paths.get(System.getProperty("stub.track", "stubs/data/track.txt"))));
            Thread t = new Thread(device, "GPS device");
            t.setDaemon(true);
            t.start();
        }
    }

    public void run() {
        try {
            EmulatorTestsHelper.useThreadLocalEmulator();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(SERVICE);
            System.out.println("GPS device " + LocalDevice.getLocalDevice().getBluetoothAddress() + " is discoverable");
            while (true) {
                final StreamConnection c = notifier.acceptAndOpen();
                Thread t = new Thread(() -> stream(c), "GPS stream");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            System.out.println("GPS device stopped: " + e);
        }
    }

    private void stream(StreamConnection c) {
        try (OutputStream out = c.openOutputStream()) {
            for (int i = 0; ; i = (i + 1) % track.size()) {
                out.write(sentences(track.get(i), System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
        }
    }

    /** The three sentences for one track point at the given time. */
    static String sentences(double[] p, long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(millis);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        int sats = (int) p[5];
        boolean fix = sats >= 4;
        String lat = nmea(Math.abs(p[0]), 2) + "," + (p[0] < 0 ? "S" : "N");
        String lon = nmea(Math.abs(p[1]), 3) + "," + (p[1] < 0 ? "W" : "E");
        StringBuilder prns = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            prns.append(i <= sats ? String.valueOf(i) : "").append(',');
        }
        return withChecksum(String.format(Locale.ROOT, "GPRMC,%s,%s,%s,%s,%.1f,%.1f,%s,,,A", time, fix ? "A" : "V", lat, lon, p[3], p[4], date))
                + withChecksum(String.format(Locale.ROOT, "GPGGA,%s,%s,%s,%d,%02d,1.2,%.1f,M,0.0,M,,", time, lat, lon, fix ? 1 : 0, sats, p[2]))
                + withChecksum("GPGSA,A," + (fix ? 3 : 1) + "," + prns + "2.1,1.2,1.7");
    }

    /** Degrees as NMEA ddmm.mmmm (or dddmm.mmmm). */
    static String nmea(double degrees, int degreeDigits) {
        int d = (int) degrees;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", d, (degrees - d) * 60);
    }

    public static String withChecksum(String body) {
        int cs = 0;
        for (int i = 0; i < body.length(); i++) {
            cs ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, cs);
    }
}
