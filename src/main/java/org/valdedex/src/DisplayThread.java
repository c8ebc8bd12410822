package org.valdedex.src;

/**
 * Thread responsible for decoding/loading the map display.
 */
final class DisplayThread
        extends Thread {
    /**
     * Map canvas instance.
     */
    private MapCanvas owner;

    /**
     * Constructs the display thread.
     *
     * @param owner the map canvas
     */
    DisplayThread(final MapCanvas owner) {
        this.owner = owner;
    }

    /**
     * Runs the thread, invoking the map decoding routine.
     */
    public final void run() {
        // This thread stays busy for as long as MapCanvas.runDecodeLoop keeps running; the thread
        // ends when that call returns.
        MapCanvas.runDecodeLoop(this.owner);
    }
}
