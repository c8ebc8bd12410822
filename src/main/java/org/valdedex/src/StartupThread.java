/*
 * Thread that constructs a SplashScreen from the application's self reference, off the caller's
 * thread.
 */
package org.valdedex.src;

final class StartupThread extends Thread {
	private StreetSmart app;

	StartupThread (StreetSmart a)
	{
		app = a;
	}

	public final void run()
	{
		new SplashScreen(app.self);
	}
}
