/*
 * Handles the commands of a dialog shown over the map. The OK command wipes the current search
 * (listings, last query, markers and cached results) and resets the map; any command then returns
 * to the map.
 */
package org.valdedex.src;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DialogCommandListener implements CommandListener {
	private final Command okCommand;
	private MapCanvas map;

	DialogCommandListener(MapCanvas map, Command okCommand) {
		this.map = map;
		this.okCommand = okCommand;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			this.map.search.listings.removeAllElements();
			SearchController.lastQuery = "";
			this.map.removeMarkers();
			SearchController.clearCache();
			this.map.resetMap();
		}
		this.map.show();
	}
}
