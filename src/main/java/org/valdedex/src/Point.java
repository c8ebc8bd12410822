/*
 * Mutable pair of int coordinates, defaulting to (0, 0).
 */
package org.valdedex.src;

public final class Point {
	public int x;
	public int y;

	public Point(int ax, int ay) {
		x = ax;
		y = ay;
	}

	public Point() {
		x = 0;
		y = 0;
	}
}
