/*
 * Background thread that logs a start line and then runs the map canvas's help loop off the
 * caller's thread.
 */
package org.valdedex.src;

final class HelpMessageThread extends Thread {
	private MapCanvas map;

	HelpMessageThread (MapCanvas map)
	{
		this.map = map;
	}

	public final void run() {
		System.out.println("*** helpMsgGPSLocationThread started");
		map.runHelpLoop();
	}
}
