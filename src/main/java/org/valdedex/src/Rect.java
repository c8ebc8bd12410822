package org.valdedex.src;

/**
 * Integer rectangle: top-left corner and size.
 */
final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
