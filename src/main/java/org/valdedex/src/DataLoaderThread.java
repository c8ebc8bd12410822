package org.valdedex.src;

/**
 * Runs the canvas download loop off the UI thread and ends when that loop returns.
 */
final class DataLoaderThread extends Thread {

    private MapCanvas canvas;

    DataLoaderThread(MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.runDownloadLoop();
    }
}
