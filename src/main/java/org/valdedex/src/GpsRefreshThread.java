package org.valdedex.src;

/**
 * Runs the canvas GPS loop on its own thread and ends when that loop returns.
 */
final class GpsRefreshThread extends Thread {

    private MapCanvas canvas;

    GpsRefreshThread(MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        System.out.println("*** RefreshGPSLocation started");
        canvas.runGpsLoop();
    }
}
