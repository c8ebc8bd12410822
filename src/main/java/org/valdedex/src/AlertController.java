package org.valdedex.src;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows one modal alert at a time and passes the chosen command's label to the registered callback
 * before moving on to the next alert.
 */
public final class AlertController implements CommandListener {

    private CommandCallback callback = null;
    private String message = null;

    public Alert alert = null;

    public AlertController(StreetSmart app) {
        this.app = app;
    }

    private Displayable current = null;

    public final Displayable getCurrent() {
        return current;
    }

    /**
     * An alert or the splash is never kept as the current screen: the map is stored instead, so
     * returning to it never reopens a dismissed alert or the splash.
     */
    public final void setCurrent(Displayable current) {
        if (current instanceof Alert || current instanceof SplashScreen) {
            this.current = app.state.map;
        } else {
            this.current = current;
        }
    }

    private StreetSmart app;

    public final void commandAction(Command action, Displayable screen) {
        // Exceptions from the callback are swallowed so the next alert is still shown and this
        // alert's state is still cleared.
        app.asked = screen;
        try {
            if (callback != null) {
                callback.onCommand(message, action.getLabel(), this);
            }
        } catch (Exception e) {
        }

        app.showNextAlert();
        callback = null;
        message = null;
        alert = null;
    }

    public final void setCallback(CommandCallback handler) {
        callback = handler;
    }

    /**
     * Prepares an alert with a message and optional commands
     */
    public final void showAlert(String title, String message, AlertType type, Command options[]) {
        this.message = message;
        alert = new Alert(title, message, null, null);
        alert.setCommandListener(this);
        alert.setType(type);
        // FOREVER keeps the alert up until a command is chosen, so dismissal always goes through
        // commandAction.
        alert.setTimeout(Alert.FOREVER);
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                alert.addCommand(options[i]);
            }
        }
    }

    /**
     * MicroEmulator carries out setCurrent(Displayable) later, on its event thread, but
     * setCurrent(Alert, Displayable) at once; queueing the alert behind the screen changes asked
     * for before it keeps the order in which they were made.
     */
    public final void show(final Display display) {
        display.callSerially(new Runnable() {
            public void run() {
                showNow(display);
            }
        });
    }

    private void showNow(Display display) {
        if (alert != null) {
            display.getCurrent();
            // The screen shown after dismissal is chosen by exact message text, so these strings
            // must match the text passed to showAlert character for character.
            if (alert.getString().equals("Cool. You did it.")) {
                display.setCurrent(alert, app.state.map.search.resultsView.form);
            } else if (alert.getString().equals("Successfully saved to contacts.")) {
                display.setCurrent(alert, app.state.map.search.resultsView.form);
            } else if (alert.getString().equals("Hmm. Something's fishy. Wait a sec, and try again.")) {
                display.setCurrent(alert, app.state.map.search.resultsView.form);
            } else if (alert.getString().equals("Nova has new goodies for you.\nInstall?")) {
                // The update prompt clears the pending flag as it is shown, so it is offered only
                // once per pending update.
                app.state.map.setUpdatePending(false);
                display.setCurrent(alert, app.state.map);
            } else if (alert.getString().equals("Cool. You did it. Now , give Nova a hand and manually restart your favourite app.")) {
                display.setCurrent(alert, app.state.map);
            } else if (alert.getString().equals("The listing already exists in your contacts. Do you want to overwrite it?")) {
                display.setCurrent(alert, app.state.map.search.resultsView.form);
            } else {
                // Any other message returns to cancelCommand when it is set, otherwise to the
                // screen already on display.
                if (app.state.map.current != null) {
                    display.setCurrent(alert, app.state.map.current);
                } else {
                    display.setCurrent(alert);
                }
            }
        }
    }
}
