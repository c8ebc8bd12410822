package org.valdedex.src;

/**
 * Thread that switches the display to the next screen in the navigation
 * sequence.
 */
final class ScreenSwitchThread extends Thread {
    /**
     * Application reference.
     */
    private StreetSmart owner;

    /**
     * Constructs the screen switch thread.
     *
     * @param owner the StreetSmart instance
     */
    ScreenSwitchThread(final StreetSmart owner) {
        this.owner = owner;
    }

    /**
     * Sets the display's current screen to the map's current screen, or the
     * map if there is none.
     */
    public final void run() {
        // The map's current screen takes priority, unless it is the splash. The map itself is
        // shown only when there is none.
        if (this.owner.state.map.current != null && !(this.owner.state.map.current instanceof SplashScreen)) {
            this.owner.ask(this.owner.state.map.current);
            return;
        }
        this.owner.ask(this.owner.state.map);
    }
}
