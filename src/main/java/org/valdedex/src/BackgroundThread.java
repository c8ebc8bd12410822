/*
 * Runs GpsSetupScreen.runSetup for the given screen on its own thread.
 */
package org.valdedex.src;

final class BackgroundThread extends Thread {
	private GpsSetupScreen target;

	BackgroundThread(GpsSetupScreen parent) {
		this.target = parent;
	}

	public final void run() {
		GpsSetupScreen.runSetup(this.target);
	}
}
