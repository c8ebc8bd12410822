/*
 * Mutable integer x/y pair with public fields that starts at the origin unless given values.
 * isZero is true only when both coordinates are 0.
 */
package org.valdedex.src;

public final class IntPoint {
	/**
	 * Attributes
	 */
	public int x;

	public int y;


	/**
	 * Constructor
	 */
	public IntPoint() {
		x = 0;
		y = 0;
	}

	public IntPoint(int x1, int y1) {
		x = x1;
		y = y1;
	}


	/**
	 * Help methods
	 */
	public final boolean isZero() {
		// Both coordinates must be 0, so (0, 5) returns false.
		if (x == 0 && y == 0)
			return true;
		else
			return false;
	}
}
