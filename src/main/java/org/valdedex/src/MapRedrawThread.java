package org.valdedex.src;

/**
 * Runs the canvas tile loader loop off the UI thread.
 */
final class MapRedrawThread extends Thread {

    private MapCanvas screen;

    MapRedrawThread(MapCanvas screen) {
        this.screen = screen;
    }

    public final void run() {
        screen.runTileLoader();
    }
}
