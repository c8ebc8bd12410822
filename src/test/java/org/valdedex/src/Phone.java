package org.valdedex.src;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import stubs.StubServer;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, with the server
 * stand-in on a free loopback port, and drives it as a user would: commands, keys, list picks.
 */
final class Phone implements AutoCloseable {

    static final int PORT = freePort();
    static final Path OUT = Paths.get("target", "test-run", "p" + PORT);
    static StubServer server;
    static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());
    static final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    private static EmulatorContext context;

    final Common common;
    final StreetSmart midlet;
    final Display display;
    final DisplayAccess access;
    volatile boolean ended;

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server stand-in's data folder. */
    static Path data = Paths.get("stubs", "data");

    static synchronized void startServer() throws Exception {
        if (server == null) {
            System.setProperty("pim.contacts", OUT.resolve("contacts.txt").toString());
            Files.createDirectories(OUT);
            server = new StubServer(data, OUT);
            server.start(PORT);
        }
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static synchronized EmulatorContext context() {
        if (context == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
                t.printStackTrace();
                errors.add(thread.getName() + ": " + t);
            });
            Message.addListener((level, title, text, t) -> {
                if (level == Message.ERROR) {
                    errors.add(title + ": " + text + (t == null ? "" : " " + t));
                }
            });
            context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return false;
                }
            };
        }
        return context;
    }

    /**
     * Starts the MIDlet; with stores, the record stores of an earlier run are kept.
     */
    static Phone start(RecordStoreManager stores) throws Exception {
        startServer();
        Path jad = OUT.resolve("StreetSmart.jad");
        Files.write(jad, Arrays.asList("MIDlet-Name: StreetSmart", "MIDlet-Vendor: Valdedex", "MIDlet-Version: 1.0.0",
                "MIDlet-1: StreetSmart,,org.valdedex.src.StreetSmart",
                "Server-URL: http://127.0.0.1:" + PORT + "/", ""));
        return new Phone(stores, jad.toFile());
    }

    /** What a new VM would start with: the statics an earlier start in this JVM left set. */
    private static void freshStatics() throws Exception {
        AppState.networkErrorShown = false;
        AppState.installPromptShown = false;
        AppState.cellLat = "";
        AppState.mapDownloadLink = "";
        AppState.cellLon = "";
        java.lang.reflect.Field connection = SearchController.class.getDeclaredField("connection");
        connection.setAccessible(true);
        connection.set(null, null);
        // a GPS link an earlier start left open, as no VM ends here
        java.lang.reflect.Field gps = Class.forName("unnamed.BtGpsConnection").getDeclaredField("instance");
        gps.setAccessible(true);
        if (gps.get(null) != null) {
            ((unnamed.GpsConnection) gps.get(null)).close();
        }
    }

    private Phone(RecordStoreManager stores, File jad) throws Exception {
        freshStatics();
        final Phone self = this;
        common = new Common(context()) {
            protected void startLauncher(MIDletContext c) {
                self.ended = true;
            }
        };
        if (stores != null) {
            common.setRecordStoreManager(stores);
        }
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--logCallLocation", "false", "org.valdedex.src.StreetSmart", "--propertiesjad", jad.getAbsolutePath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = (StreetSmart) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    RecordStoreManager stores() {
        return common.getRecordStoreManager();
    }

    /** Waits until the queued UI events have run. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            dumpThreads();
            fail("UI events still running after 20 s");
        }
    }

    Displayable current() {
        return display.getCurrent();
    }

    static <T> T waitFor(String what, long millis, Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        dumpThreads();
        fail("Timed out waiting for " + what + (errors.isEmpty() ? "" : "; MIDlet errors: " + errors));
        return null;
    }

    /** Shows where every thread is, for a wait that timed out. */
    static void dumpThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState());
            for (StackTraceElement el : e.getValue()) {
                System.out.println("    " + el);
            }
        }
    }

    Displayable waitForScreen(String what, Class<?> type) throws InterruptedException {
        return waitFor(what, 20000, () -> type.isInstance(current()) ? current() : null);
    }

    /** Waits for an alert with the given text and returns it. */
    Alert waitForAlert(String text) throws InterruptedException {
        return (Alert) waitFor("alert \"" + text + "\"", 20000,
                () -> current() instanceof Alert && text.equals(((Alert) current()).getString()) ? current() : null);
    }

    List<Command> commands() {
        List<Command> cmds = new ArrayList<>();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            cmds.add(((org.microemu.device.ui.CommandUI) ui).getCommand());
        }
        return cmds;
    }

    List<String> labels() {
        List<String> l = new ArrayList<>();
        for (Command c : commands()) {
            l.add(c.getLabel());
        }
        return l;
    }

    /** Fires the current screen's command with this label. */
    void command(String label) throws InterruptedException {
        final Displayable d = current();
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                fire(c, d);
                return;
            }
        }
        fail("No command " + label + " on " + d + ", only " + labels());
    }

    void fire(final Command c, final Displayable d) throws InterruptedException {
        onEventThread(() -> access.commandAction(c, d));
    }

    /** Picks entry index of the implicit List on screen. */
    void select(int index) throws InterruptedException {
        final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        onEventThread(() -> {
            list.setSelectedIndex(index, true);
            access.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        });
    }

    /** Runs r as a UI event; what it throws (which would end the event thread) fails the test. */
    void onEventThread(Runnable r) throws InterruptedException {
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
                errors.add("UI event: " + t);
            }
        });
        settle();
    }

    void key(int code) throws InterruptedException {
        // MicroEmulator takes a quick second press of a key for a repeat, so the map gets its
        // presses directly.
        onEventThread(() -> {
            if (current() instanceof MapCanvas) {
                ((MapCanvas) current()).keyPressed(code);
            } else {
                access.keyPressed(code);
                access.keyReleased(code);
            }
        });
    }

    static int gameKey(int action) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(action);
    }

    /** Accepts the terms and waits for the map and the reply to its settings request. */
    void acceptTerms() throws InterruptedException {
        waitForScreen("terms", InputForm.class);
        command("Yes");
        waitForScreen("map", MapCanvas.class);
        waitFor("settings reply", 10000, () -> AppState.mapDownloadLink.length() > 0);
    }

    public void close() throws Exception {
        settle();
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("event-thread")) {
                t.join(5000);
            }
        }
        try {
            assertTrue("MIDlet errors: " + errors, errors.isEmpty());
        } finally {
            errors.clear();
        }
    }
}
