package org.valdedex.src;

/**
 * Dialog wrapper around an info form with yes/no responses.
 */
public final class DialogController implements javax.microedition.lcdui.CommandListener, Updatable {
    /**
     * Info form backing this dialog.
     */
    private InputForm form = null;

    /**
     * Primary command (yes).
     */
    private javax.microedition.lcdui.Command command;

    /**
     * Secondary command (no).
     */
    private javax.microedition.lcdui.Command altCommand = null;

    /**
     * Callback invoked when the user makes a selection.
     */
    private ByteCallback callback;

    /**
     * Answer of the OK command (the first button).
     */
    private static byte ACTION_OK = 1;

    /**
     * Answer of the EXIT command (the second button, or the only one).
     */
    public static byte ACTION_EXIT = 2;

    /**
     * Dialog constructor.
     */
    public DialogController() {
        this.command = null;
    }

    /**
     * Shows a yes/no question dialog.
     *
     * @param question the question text
     * @param callback callback to invoke with the chosen action
     * @param owner the application owner
     */
    public final void show(final String question, final ByteCallback callback, final StreetSmart owner) {
        // Each call replaces any earlier form and callback.
        this.callback = callback;
        this.form = InputForm.createInfoForm("StreetSmart", question, "Yes", "No");
        this.form.setListener(this);
        this.form.show(owner);
    }

    /**
     * Resolves a command action into a yes/no callback.
     *
     * @param c the command that was triggered
     * @param d the displayable
     */
    public final void commandAction(final javax.microedition.lcdui.Command c, final javax.microedition.lcdui.Displayable d) {
        // The catch also hides any exception thrown by the callback. As in execute, the form's OK
        // command answers ACTION_OK and its EXIT command ACTION_EXIT.
        try {
            if (c.getCommandType() == javax.microedition.lcdui.Command.OK) {
                this.callback.onAnswer(ACTION_OK);
            }
            if (c.getCommandType() == javax.microedition.lcdui.Command.EXIT) {
                this.callback.onAnswer(ACTION_EXIT);
            }
            this.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the internal dialog state.
     */
    private void reset() {
        this.form = null;
        this.command = null;
        this.altCommand = null;
    }

    /**
     * Dispatches the choice according to the form's result.
     */
    public final void execute() {
        try {
            // A non-null form result maps to ACTION_OK (1) and a null result to ACTION_EXIT (2).
            if (this.form.getResult() != null) {
                this.callback.onAnswer(ACTION_OK);
            } else {
                this.callback.onAnswer(ACTION_EXIT);
            }
            // After reset the form is null, so a repeated execute throws inside the try and does
            // not call the callback again.
            this.reset();
        } catch (Exception e) {
        }
    }
}
