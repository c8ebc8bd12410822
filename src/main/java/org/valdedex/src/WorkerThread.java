package org.valdedex.src;

/**
 * Shows the results screen's form on a separate thread.
 */
final class WorkerThread extends Thread {
	private SearchResultsScreen screen;

	WorkerThread(SearchResultsScreen form) {
		screen = form;
	}

	public final void run() {
		screen.midlet.setScreen(screen.form);
	}
}
