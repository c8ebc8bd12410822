package org.valdedex.src;

/**
 * Tag of a results list row: the row type, the index of its listing or suggestion and the first
 * row of that entry; no behaviour.
 */
final class TileIndex {
    int firstRow;
    int entryIndex;
    int rowType;

    TileIndex(SearchResultsScreen owner) {
    }
}
