package org.valdedex.src;

/**
 * Internal command listener for the map canvas that handles command actions.
 */
final class CommandHandler implements javax.microedition.lcdui.CommandListener {
    /**
     * Creates a new command listener for the given canvas and command.
     *
     * @param canvas the map canvas
     * @param command the command
     */
    CommandHandler(final MapCanvas canvas, final javax.microedition.lcdui.Command command) {
    }

    /**
     * Handles command actions.
     *
     * @param c the command action
     * @param d the displayable
     */
    public final void commandAction(final javax.microedition.lcdui.Command c,
            final javax.microedition.lcdui.Displayable d) {
    }
}
