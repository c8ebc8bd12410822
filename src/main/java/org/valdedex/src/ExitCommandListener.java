package org.valdedex.src;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitCommandListener implements CommandListener {
    private SearchController owner;
    private final Command exitCommand;

    ExitCommandListener(
            SearchController owner, Command exitCommand) {
        this.owner = owner;
        this.exitCommand = exitCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Matched by identity against the command given at construction; all others are ignored.
        if (command == exitCommand)
            owner.app.shutdown();
    }
}
