package org.valdedex.src;

public interface TileStorage {
    public Tile latLngToTile(GeoPoint gp, int zoom);

    public Tile offsetTile(Tile tile, int dx, int dy);

    public boolean hasTile(Tile tile);

    public void downloadTile(Tile tile, boolean overwrite);

    public void loadTile(Tile tile);

    /**
     * The result is written into the given Point rather than returned.
     */
    public void fillTileSize(int zoom, Point size);

    public void deleteTile(Tile tile);

}
