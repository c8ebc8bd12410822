/*
 * Start-up for the stand-ins (not the project's code): starts the server stand-in and BlueCove's
 * emulated Bluetooth with the GPS device stand-in in this JVM, then MicroEmulator with the given
 * arguments. System properties: stub.port (default 8765), stub.server=off to leave the server
 * out, stub.gps=off (no Bluetooth) or nodevice (Bluetooth without the GPS device),
 * stub.headless=true for MicroEmulator's headless host.
 */
package stubs;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        if (!"off".equals(System.getProperty("stub.server"))) {
            StubServer.fromProperties().start(Integer.parseInt(System.getProperty("stub.port", "8765")));
        }
        String gps = System.getProperty("stub.gps", "on");
        if (!"off".equals(gps)) {
            GpsDevice.startBluetooth(!"nodevice".equals(gps));
        }
        String host = Boolean.getBoolean("stub.headless") ? "org.microemu.app.Headless" : "org.microemu.app.Main";
        Class.forName(host).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
