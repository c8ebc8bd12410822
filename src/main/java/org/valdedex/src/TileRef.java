package org.valdedex.src;

/**
 * A 256x256 map tile identified by column, row and zoom.
 */
public final class TileRef extends MapTile {
    /**
     * Integer representing the column.
     */
    public final int column;

    /**
     * Integer representing the row.
     */
    public final int row;

    /**
     * Constructs a tile descriptor with a nominal size of 256x256.
     *
     * @param zoom the zoom level passed to the superclass
     * @param bb the bounding box
     * @param column the column index
     * @param row the row index
     */
    public TileRef(int zoom, BoundingBox bb, int column, int row) {
        // The nominal size is always 256x256, independent of the bounding box.
        super(zoom, 256, 256, bb);
        this.column = column;
        this.row = row;
    }

    /**
     * Resets this tile.
     */
    public final void reset() {
        super.reset();
    }

    /**
     * Returns the tile name as "column.row.zoom".
     *
     * @return the tile name
     */
    public final String getName() {
        // For example, column 3, row 5 and zoom 12 give "3.5.12". Negative values keep their
        // sign, as in "-1.0.2".
        return new StringBuffer(String.valueOf(this.column)).append(".").append(
                this.row).append(".").append(this.zoom).toString();
    }
}
