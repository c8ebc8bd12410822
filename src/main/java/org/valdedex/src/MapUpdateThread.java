package org.valdedex.src;

/**
 * Runs the canvas decompress loop off the UI thread.
 */
final class MapUpdateThread extends Thread {

    private MapCanvas screen;

    MapUpdateThread(MapCanvas screen) {
        this.screen = screen;
    }

    public final void run() {
        screen.runDecompressLoop();
    }
}
