package org.valdedex.src;

/**
 * Connects the chosen GPS device off the UI thread.
 */
final class ConnectThread extends Thread {

    private GpsSetupScreen screen;

    ConnectThread(GpsSetupScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        GpsSetupScreen.connectGps(this.screen);
    }
}
