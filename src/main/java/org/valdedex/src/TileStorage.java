package org.valdedex.src;

public interface TileStorage {
    public MapTile latLngToTile(GeoCoordinate gp, int zoom);

    public MapTile offsetTile(MapTile tile, int dx, int dy);

    public boolean hasTile(MapTile tile);

    public void downloadTile(MapTile tile, boolean overwrite);

    public void loadTile(MapTile tile);

    /**
     * The result is written into the given IntPoint rather than returned.
     */
    public void fillTileSize(int zoom, IntPoint size);

    public void deleteTile(MapTile tile);

}
