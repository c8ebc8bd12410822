package org.valdedex.src;

/**
 * Simple mutable pair of integer coordinates.
 */
final class IntPair {
    /**
     * The horizontal value.
     */
    public int x;

    /**
     * The vertical value.
     */
    public int y;

    /**
     * Creates an empty pair; the arguments are not used.
     *
     * @param owner the map canvas
     * @param marker not used
     */
    private IntPair(final MapCanvas owner, final byte marker) {

    }

    /**
     * Creates a pair at (0,0).
     */
    IntPair(final MapCanvas owner) {
        // Neither the canvas nor the marker is stored; x and y keep their default value of 0.
        this(owner,(byte)0);
    }
}
