package org.valdedex.src;

final class SplashThread extends Thread {
    private StreetSmart midlet;

    SplashThread(StreetSmart obj) {
        this.midlet = obj;
    }

    public final void run() {
        // Constructing the screen shows it and schedules its hide timer.
        new SplashScreen(midlet.self);
    }

}
