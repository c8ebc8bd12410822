package org.valdedex.src;

/**
 * Calls startForm with the screen's form on a separate thread.
 */
final class WorkerThread extends Thread {
	private SearchResultsScreen task;

	WorkerThread(SearchResultsScreen form) {
		task = form;
	}

	public final void run() {
		task.midlet.setScreen(task.form);
	}
}
