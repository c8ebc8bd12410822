package org.valdedex.src;

/**
 * Mutable RGB colour.
 */
final class TextColor {
    public int red;
    public int green;
    public int blue;

    final void set(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
