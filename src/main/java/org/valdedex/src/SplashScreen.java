package org.valdedex.src;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements CommandListener, Refreshable {
    private Image logo;
    private StreetSmart midlet;
    private Timer timer;
    private CallbackTimerTask hideTask;
    private Command hideCommand = null;

    // constructor
    public SplashScreen(StreetSmart obj) {
        this.midlet = obj;
        this.timer = null;
        this.hideTask = null;

        // Only RIM devices get a Hide command to leave the splash early.
        if (DeviceInfoCollector.isRimDevice) {
            this.hideCommand = new Command("Hide", Command.EXIT, 1);
        }
        create();
    }

    // method to create the splash screen
    private void create() {
        // Failures here are swallowed: a missing logo leaves logo null, paint then throws on it,
        // and the catch leaves a white screen.
        try {
            this.setFullScreenMode(true);
            logo = ConfigStore.loadImage("/ValdedexSS.png");
            midlet.setScreen(this);
            if (hideCommand != null) {
                addCommand(hideCommand);
            }
            if (hideTask == null) {
                hideTask = new CallbackTimerTask(this);
            }
            if (timer == null) {
                timer = new Timer();
            }
            // One-shot: the task runs once, 3000 ms after creation.
            timer.schedule(hideTask, 3000);

        } catch (Exception e) {
        }
    }

    // method to kill all timers
    private void cancelTimers() {
        // Nulls both fields so a repeated call does nothing more.
        try {
            if (hideTask != null) {
                hideTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }

            hideTask = null;
            timer = null;
        } catch (Exception e) {
        }
    }

    // method to draw the logo image
    protected final void paint(Graphics g) {
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            // use the width and height of the image to calculate the starting
            // x and y point to draw to image to centre it on the screen
            g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2, Graphics.TOP
                    | Graphics.LEFT);
        } catch (Exception e2) {
        }
    }

    public final void refresh() {
        try {
            // Blocks the calling thread, polling every 100 ms, until the main screen exists; an
            // interrupt ends the wait early.
            while (midlet.state == null || midlet.state.map == null) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
        }
        // Hands the display, command handling and the alerts' return back to the main screen.
        midlet.state.map.show();
        // Requires the map on screen, where its reply's alerts return.
        midlet.state.map.http.requestLocationSettings(true);

        this.cancelTimers();
        this.logo = null;
        System.gc();
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (hideCommand != null && command == hideCommand) {
            this.refresh();
        }
    }
}
