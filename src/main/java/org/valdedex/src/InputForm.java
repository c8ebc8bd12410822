package org.valdedex.src;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

    private final int type;

    private TextField textField;

    private ChoiceGroup choiceGroup;

    private Gauge gauge;

    private Object result;

    private Displayable previous;

    private StreetSmart midlet;

    private Updatable listener;

    /**
     * Static and reset by every constructor, so the most recently created form decides how EXIT is
     * read in all forms.
     */
    private static boolean dualCommands = false;

    public final static int TYPE_STRING = 1;

    public final static int TYPE_CHOICE = 2;

    public final static int TYPE_MULTI = 3;

    public final static int TYPE_TRACKER = 4;

    public final static int TYPE_PROGRESS = 5;

    public final static int TYPE_PROGRESS_WITH_LISTENER = 6;

    private static Object OK = new Object();

    private InputForm(String title, int type, boolean multiSelect) {

        super(title);
        dualCommands = false;
        textField = null;
        choiceGroup = null;
        gauge = null;
        this.type = type;
        this.listener = null;
        setCommandListener(this);
    }

    public final void setListener(Updatable listener) {
        this.listener = listener;
    }

    /**
     * The given listener replaces the form as command listener, so this form's commandAction no
     * longer runs.
     */
    public static InputForm createWithListener(String title, CommandListener listener) {
        InputForm result = new InputForm(title, TYPE_PROGRESS_WITH_LISTENER, false);
        result.setCommandListener(listener);
        return result;
    }

    public static InputForm createInfoForm(String title, String text, String commandOK, String commandCancel) {

        InputForm result = new InputForm(title, TYPE_TRACKER, false);

        StringItem stringItem = new StringItem("", text);
        stringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        result.append(stringItem);

        if (commandOK != null) {
            // With both labels, OK is an OK command at priority 2 and cancel an EXIT at 1; OK
            // alone becomes an EXIT command.
            result.addCommand(new Command(commandOK, (commandCancel != null) ? Command.OK : Command.EXIT,
                    (commandCancel != null) ? 2 : 1));
        }

        if (commandCancel != null) {
            result.addCommand(new Command(commandCancel, Command.EXIT, 1));
        }
        // Bitwise AND of 1 and 0: dualCommands turns on only when both labels are given.
        int combo = (commandOK != null ? 1 : 0) & (commandCancel != null ? 1 : 0);
        if (combo != 0) {
            dualCommands = true;
        }

        return result;
    }

    public final void show(StreetSmart midlet) {

        Display display = Display.getDisplay(midlet);
        // The form returns to whatever the display showed before this call.
        Displayable previous = display.getCurrent();

        showOver(midlet, previous);
    }

    public final void showOver(StreetSmart midlet, Displayable previous) {

        // previous may be null; the form then stays on screen after a command.
        if (midlet == null) {
            throw new IllegalArgumentException("midlet argument needs to be non-null");
        }

        this.midlet = midlet;
        this.previous = previous;
        midlet.setScreen(this);
    }

    public final Object getResult() {
        return result;
    }

    public final void commandAction(Command c, Displayable d) {

        // Any exception, including the IllegalStateExceptions below, is swallowed and the screen
        // stays as it is.
        try {

            // Without dual commands the single EXIT accepts; with them EXIT cancels and leaves
            // result null.
            if (c.getCommandType() == Command.OK || (!dualCommands && c.getCommandType() == Command.EXIT)) {
                switch (type) {

                case TYPE_STRING:

                    result = textField.getString();
                    break;

                case TYPE_CHOICE:

                    result = choiceGroup.getString(choiceGroup.getSelectedIndex());
                    break;

                case TYPE_MULTI:

                    int count = choiceGroup.size();
                    boolean[] array = new boolean[count];
                    // getSelectedFlags returns the number of set flags, which sizes the array
                    // exactly.
                    int numSelected = choiceGroup.getSelectedFlags(array);
                    String[] selected = new String[numSelected];
                    int current = 0;
                    for (int index = 0; index < count; index++) {
                        if (array[index]) {
                            selected[current++] = choiceGroup.getString(index);
                        }
                    }
                    result = selected;
                    break;

                case TYPE_TRACKER:

                    result = OK;
                    break;

                case TYPE_PROGRESS:

                    result = new Integer(gauge.getValue());
                    break;

                default:

                    throw new IllegalStateException("Unknown type: " + type);
                }
            } else if (c.getCommandType() == Command.EXIT) {
                result = null;
            } else {
                throw new IllegalStateException("Unrecognized command type: " + c);
            }

            // The listener runs before the previous screen is restored.
            if (listener != null) {
                listener.execute();
            }

            if (previous == null) {
                return;
            }
            midlet.setScreen(previous);

        } catch (Exception ex) {
        }
    }
}
