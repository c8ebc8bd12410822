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
     * Sets the display's current screen to the next screen in the navigation
     * chain, or the current screen if there is no next screen.
     */
    public final void run() {
        // nextScreen takes priority, unless it is the splash. The screen itself is shown only when
        // nextScreen is null, and it is read again at that point, not cached.
        if (this.owner.state.map.current != null && !(this.owner.state.map.current instanceof SplashScreen)) {
            this.owner.ask(this.owner.state.map.current);
            return;
        }
        this.owner.ask(this.owner.state.map);
    }
}
