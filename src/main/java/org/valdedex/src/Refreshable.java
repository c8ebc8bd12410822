/*
 * Single-method callback; TextPopup's refresh uses it to run its blink and timeout ticks.
 */
package org.valdedex.src;

public abstract interface Refreshable {
	public abstract void refresh();
}
