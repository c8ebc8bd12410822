package org.valdedex.src;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import unnamed.ConnectionConfig;
import unnamed.GpsBusyException;
import unnamed.GpsConnection;
import unnamed.ConnectionState;

/**
 * Drives GPS setup. The user picks a type, optionally picks a Bluetooth device, and the screen
 * then connects. Any failure clears gpsActive, toggles find-me back and shows an info form over
 * the map.
 */
public final class GpsSetupScreen implements CommandListener {

    private StreetSmart app;

    private Form mainForm;

    private Form waitForm;
    private Command startCommand;

    private Command backCommand;

    private Command cancelCommand;

    private Command deviceCancelCommand;

    private ProgressGauge waitIndicator;

    private int waitItemIndex = -1;

    private ChoiceGroup gpsTypeChoice;

    private StringItem statusItem;

    /**
     * Both type strings serve as the choice labels and as the values matched in commandAction and
     * runSetup. deviceType is never appended to the choice, so it is reached only through
     * autoStart.
     */
    private String deviceType = "DEVICE";

    private String bluetoothType = "BLUETOOTH";

    private boolean cancelled = false;

    private String selectedType = "";

    List deviceList;

    private String[][] devices = null;

    private boolean autoStart = false;

    private boolean finished = false;

    private final ConnectionState locator;

    /**
     * Static so that every instance shares it. It serialises closing the old link with discovery
     * or opening a new one.
     */
    private static Object lock = new Object();

    public GpsSetupScreen(StreetSmart app, ConnectionState locator,
            boolean autoStart) {
        this.app = app;
        this.locator = locator;
        this.autoStart = autoStart;
        // autoStart skips the form and sets up the device GPS type on a background thread.
        if (this.autoStart) {
            this.selectedType = this.deviceType;
            try {
                BackgroundThread start = new BackgroundThread(this);
                start.start();
            } catch (Exception e) {
            }
        } else {
            this.gpsTypeChoice = new ChoiceGroup("Please select a GPS type...",
                    Choice.POPUP);
            if (GpsConnection.isBluetoothAvailable()) {
                this.gpsTypeChoice.append(this.bluetoothType, null);
            }
            this.mainForm = new Form("StreetSmart");
            this.mainForm.append(this.gpsTypeChoice);
            this.startCommand = new Command("Start", Command.ITEM, 1);
            this.backCommand = new Command("Back", Command.EXIT, 2);
            this.mainForm.addCommand(this.startCommand);
            this.mainForm.addCommand(this.backCommand);
            this.app.getDisplay().setCurrentItem(this.gpsTypeChoice);
            this.app.setScreen(this.mainForm);
            this.mainForm.setCommandListener(this);
            this.app.state.map.current = this.mainForm;
        }
    }

    private void reset() {
        this.startCommand = null;
        this.backCommand = null;
        this.gpsTypeChoice = null;
        this.mainForm = null;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.startCommand) {
            this.selectedType = this.gpsTypeChoice
                    .getString(this.gpsTypeChoice.getSelectedIndex());
            if (this.selectedType.equals(this.deviceType))
                this.showWaiting("Initializing GPS...");
            else if (this.selectedType.equals(this.bluetoothType))
                this.showWaiting("Looking for nearby Bluetooth devices...");
            // Clearing the main form refs after the wait screen is shown keeps cleanup from
            // switching back to mainForm.
            this.reset();
            try {
                LoaderThread lt = new LoaderThread(this);
                lt.start();
            } catch (Exception e) {
            }
        } else if (c == this.backCommand) {
            this.finish();
        } else if (c == this.cancelCommand
                || c == this.deviceCancelCommand) {
            // cancelled lets a discovery still running in runSetup clean up instead of showing the
            // device list. The link is closed and gpsLocator cleared so no old connection stays
            // attached to the map.
            this.cancelled = true;
            AppState.gpsEnabled = false;
            this.app.state.toggleFindMe();
            AppState.gpsFix.invalid = true;
            if (this.app.state.map.connection != null) {
                try {
                    this.app.state.map.connection.getLink().close();
                } catch (Exception e) {
                }
            }

            this.app.state.map.connection = null;
            this.finish();

        } else if (c == List.SELECT_COMMAND) {
            try {
                ListSelectThread s = new ListSelectThread(this);
                s.start();
            } catch (Exception e) {
            }
        }
    }

    // Called from ListSelectThread with the index of the chosen device
    public final void connectDevice(int i) {
        // Each devices row is {name, address}. Index i matches the list position because the list
        // is built in the same order.
        this.locator.markFailed(this.devices[i][0], this.devices[i][1]);
        ConnectionConfig cfg = this.locator.getConfig();
        cfg.resetRetries(100);
        cfg.setAddress(this.devices[i][1]);
        this.locator.setConfig(cfg);
        this.showWaiting("Initializing GPS...\nUsing device:  "
                + this.devices[i][0]);
        this.startLocating();
    }

    /**
     * finished ensures cleanup and the return to the map run once, even if back, cancel and a
     * connect success all call this.
     */
    private void finish() {
        if (!this.finished) {
            this.finished = true;
            this.cleanup();
            if (this.app.state.myLocationMarker != null) {
                this.app.state.myLocationMarker.location = null;
            }
            this.app.state.map.current = this.app.state.map;
            this.app.setScreen(this.app.state.map);
        }
    }

    /**
     * Each wait screen resets cancelled. The gauge runs on its own thread until cleanup stops it,
     * and its item index is kept so cleanup can remove it from the form.
     */
    private void showWaiting(String message) {
        this.cancelled = false;
        this.waitForm = new Form("StreetSmart");
        if (message != null && !message.trim().equals("")) {
            this.statusItem = new StringItem(null, message);
            this.waitForm.append(this.statusItem);
        }
        this.cancelCommand = new Command("Cancel", Command.EXIT, 1);
        this.waitForm.addCommand(this.cancelCommand);
        this.waitForm.setCommandListener(this);
        this.waitIndicator = new ProgressGauge("Please wait...", 10, 1);
        this.waitIndicator.setLayout(Item.LAYOUT_CENTER);
        new Thread(this.waitIndicator).start();
        this.waitItemIndex = this.waitForm.append(this.waitIndicator);
        this.app.setScreen(this.waitForm);
        this.app.state.map.current = this.waitForm;
    }

    /**
     * Drops every screen reference so the forms can be collected. If mainForm is still set, the
     * display returns to it.
     */
    public final void cleanup() {
        try {
            if (this.waitIndicator != null) {
                this.waitIndicator.stop();
                if (this.waitItemIndex > -1) {
                    if (this.waitForm != null && this.waitForm != null) {
                        this.waitForm.delete(this.waitItemIndex);
                    }
                }
                this.waitIndicator = null;
            }
            this.cancelCommand = null;
            this.statusItem = null;
            this.waitForm = null;
            if (this.mainForm != null) {
                this.app.setScreen(this.mainForm);
            }
            this.reset();
            this.deviceCancelCommand = null;
            this.deviceList = null;
            this.devices = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    private void startLocating() {
        try {
            ConnectThread s = new ConnectThread(this);
            s.start();
        } catch (Exception e) {
        }
    }

    // Runs on a background thread
    static void runSetup(GpsSetupScreen setupScreen) {
        final GpsSetupScreen self = setupScreen;
        ConnectionConfig cfg = new ConnectionConfig();
        if (self.selectedType.equals(self.deviceType)) {
            self.locator.markSuccess();
            cfg.resetRetries(100);
            cfg.resetTimeout(100);
            cfg.enable(true);
            cfg.resetMode(3);
            cfg.setAddress(null);
            self.locator.setConfig(cfg);
            self.startLocating();
            return;
        } else if (self.selectedType.equals(self.bluetoothType)) {
            self.locator.setConfig(cfg);
            // An empty string means success, and every failure path below sets a non-blank
            // message. An empty device array replaces any earlier message.
            String error = "";
            synchronized (GpsSetupScreen.lock) {
                GpsConnection c = self.locator.getLink();
                if (c != null) {
                    c.close();
                }
                try {
                    self.devices = GpsConnection.discoverDevices();
                    if (self.devices == null) {
                        error = "Buetooth discovery failed!";
                    }
                } catch (SecurityException s) {
                    error = "You need to set the access for the GPS to work.\n Please restart and allow all connections.";
                } catch (IOException io) {
                    error = "Bluetooth device discovery failed.\n Exit the application and verify if your phone's Bluetooth is on. You may also need to restart your devices.";

                }

                if (self.devices != null && self.devices.length == 0) {
                    error = "No devices was found.\n Please make sure that your Bluetooth GPS device is on and is in range.";
                }

                if (!error.equals("")) {
                    // Stop locator
                    AppState.gpsEnabled = false;
                    self.cleanup();
                    InputForm form = InputForm.createInfoForm("StreetSmart",
                            error, "OK", null);
                    self.app.state.map.current = form;
                    form.showOver(self.app, self.app.state.map);
                    self.app.state.toggleFindMe();
                    return;
                }

                // cancelled is read only after discovery returns, so a cancel during discovery
                // takes effect here.
                if (!self.cancelled) {
                    // show select device form
                    String[][] devices = self.devices;
                    self.deviceList = new List("Select a device",
                            Choice.IMPLICIT);
                    for (int i = 0; i < devices.length; i++) {
                        String device = devices[i][0];
                        self.deviceList.append(device, null);
                    }
                    // Selecting index 0 needs at least one device, which holds because the empty
                    // case returned above.
                    self.deviceList.setSelectedIndex(0, true);
                    self.deviceCancelCommand = new Command("Cancel",
                            Command.EXIT, 1);
                    self.deviceList.addCommand(self.deviceCancelCommand);
                    self.deviceList.setCommandListener(self);
                    self.app.setScreen(self.deviceList);
                    self.app.state.map.current = self.deviceList;
                } else {
                    self.cleanup();
                }

            }
        }
    }

    /**
     * Closing the old link and opening the new one happen under the shared lock. setLink runs
     * after the lock is released. A null connection is reported as no matching provider.
     */
    static void connectGps(GpsSetupScreen setupScreen) {
        final GpsSetupScreen self = setupScreen;
        String error = "";
        try {
            GpsConnection conn = null;
            synchronized (GpsSetupScreen.lock) {
                GpsConnection c = self.locator.getLink();

                if (c != null) {
                    c.close();
                }
                ConnectionConfig cfg = self.locator.getConfig();
                conn = GpsConnection.open(cfg);
            }
            self.locator.setLink(conn);

            if (conn != null) {
                conn.setLocationListener(self.app.state.map, 2, -1, -1);
                try {
                    Thread.sleep(20);
                } catch (Exception ef) {
                }
                self.finish();
                // gpsActive is set only after finish and is saved at once. The menus are rebuilt
                // so they match the new GPS state.
                AppState.gpsEnabled = true;
                self.app.getController().saveConfig();
                self.app.state.autoZoom = true;
                self.app.state.map.startGpsRefresh();
                self.app.state.map.startGpsUploader();
                self.app.state.map.removeMenuCommands(false);
                self.app.state.map.addMenuCommands(false);
            } else {
                error = "No location provider found matching your criteria.";
            }
        } catch (GpsBusyException g) {
            error = "The GPS is already in use by some other application.  Exit all other applications and try again.";
        } catch (SecurityException s) {
            error = "You need to set the access for the GPS to work.\n Please restart and allow all connections.";
        } catch (IOException io) {
            error = "A problem occurred connecting to the GPS.\n Exit the application and verify if your phone's Bluetooth is on. You may also need to restart your devices.";
        }

        // Every failure saves gpsActive as false, rebuilds the menus, cleans up, toggles find-me
        // back and shows the message over the map.
        if (!error.equals("")) {
            AppState.gpsEnabled = false;
            self.app.getController().saveConfig();
            self.app.state.map.removeMenuCommands(false);
            self.app.state.map.addMenuCommands(false);

            self.cleanup();
            self.app.state.toggleFindMe();
            InputForm form = InputForm.createInfoForm("StreetSmart", error,
                    "OK", null);
            self.app.state.map.current = form;

            form.showOver(self.app, self.app.state.map);
        }
    }
}
