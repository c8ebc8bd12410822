package org.valdedex.src;

/**
 * Holder for a tile's zoom, column and row; no behaviour.
 */
final class TileIndex {
    int zoom;
    int tileX;
    int tileY;

    TileIndex(SearchResultsScreen owner) {
    }
}
