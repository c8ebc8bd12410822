package org.valdedex.src;

/**
 * Runs the map canvas help loop on its own thread, logging its start.
 */
final class HelpMessageThread extends Thread {
	private MapCanvas helper;

	HelpMessageThread (MapCanvas helper_)
	{
		helper = helper_;
	}

	public final void run() {
		System.out.println("*** helpMsgGPSLocationThread started");
		helper.runHelpLoop();
	}
}
