/*
 * Thread that passes its GpsSetupScreen to the static GpsSetupScreen.runSetup, so setup runs off
 * the caller's thread.
 */
package org.valdedex.src;

final class LoaderThread extends Thread {
	private GpsSetupScreen task;

	LoaderThread (GpsSetupScreen t)
	{
		task = t;
	}

	public final void run()
	{
		GpsSetupScreen.runSetup(task);
	}
}
