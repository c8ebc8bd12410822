package org.valdedex.src;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Tiles are kept one per record store named "column.row.zoom", with the image bytes in record 1.
 */
public final class TileCache implements ByteArraySink, TileStorage, CommandCallback {
    private HttpRequester loader;
    private StreetSmart midlet;

    public TileCache(StreetSmart obj) {
        this.midlet = obj;
        this.loader = new HttpRequester(obj, this);
    }

    /**
     * Inverse of the projection in latLngToTile: turns a tile's top-left corner into degrees. Zoom
     * must be 0 to 17. The world is 256 pixels wide at zoom 17 and doubles per step down, e.g. 512
     * at zoom 16.
     */
    private static void tileToLatLon(int tileX, int tileY, int zoom, GeoCoordinate p) {
        int worldPixels = 256 * (1 << (17 - zoom));

        double pixelsPerDegreeX = worldPixels / 360.0;
        double pixelsPerRadianY = worldPixels / (2 * Math.PI);
        double centerPixel = worldPixels / 2.0;
        double xPixel = tileX * 256.0;
        double yPixel = tileY * 256.0;

        p.longitude = (xPixel - centerPixel) / pixelsPerDegreeX;
        // (yPixel - centerPixel) / 0.5 is twice the offset from the equator row; the sign flips
        // because rows grow southward.
        double relativeY = ((yPixel - centerPixel) / 0.5) / (-1 * pixelsPerRadianY);
        double e = HttpRequester.exp(relativeY);
        // Equals (e - 1) / (e + 1), the sine of the latitude; a magnitude above 1 has no latitude
        // and yields NaN.
        double z = (1.0 - e) / (-e - 1.0);
        boolean negative = false;
        // Works on |z| and restores the sign afterwards.
        if (z < 0.0) {
            negative = true;
            z = -z;
        }
        if (z > 1.0)
            p.latitude = Double.NaN;
        else {
            double y1 = Math.sqrt(1.0 - z * z);
            // Arcsine via arctangent; for z > 0.7 the complement form avoids dividing by a y1
            // close to zero.
            p.latitude = z > 0.7 ? Math.PI / 2 - HttpRequester.atan(y1 / z)
                    : HttpRequester.atan(z / y1);
            if (negative)
                p.latitude = -p.latitude;
        }
        // NaN stays NaN through the conversion.
        p.latitude *= 180 / Math.PI;
    }

    /**
     * p1 is the north-west corner and p2, one tile right and down, the south-east corner, so the
     * rect is built from (north, east) and (south, west).
     */
    private BoundingBox tileBounds(int tileX, int tileY, int zoom) {
        GeoCoordinate p1 = new GeoCoordinate();
        tileToLatLon(tileX, tileY, zoom, p1);
        GeoCoordinate p2 = new GeoCoordinate();
        tileToLatLon(tileX + 1, tileY + 1, zoom, p2);
        return (new BoundingBox(new GeoCoordinate(p1.latitude, p2.longitude),
                new GeoCoordinate(p2.latitude, p1.longitude)));
    }

    public final MapTile latLngToTile(GeoCoordinate gp, int zoom) {
        Point tile = new Point();
        double lat = gp.latitude;
        double lng = gp.longitude;
        int worldPixels = 256 * (1 << (17 - zoom));
        double centerPixel = worldPixels / 2.0;
        double pixelsPerDegreeX = worldPixels / 360.0;
        double pixelsPerRadianY = worldPixels / (2 * Math.PI);
        double tilesPerSide = worldPixels / 256.0;
        double xPixel = Math.floor(centerPixel + lng * pixelsPerDegreeX);
        // Sine clamped to ±0.9999 so ln((1 + y) / (1 - y)) stays finite at the poles; ln(19999) is
        // about 9.9.
        double y = Math.sin(lat * Math.PI / 180);
        if (y > 0.9999)
            y = 0.9999;
        if (y < -0.9999)
            y = -0.9999;
        double yPixel = Math.floor(centerPixel + 0.5 * (HttpRequester.ln((1 + y) / (1 - y))) * (-1 * pixelsPerRadianY));
        double xTile = Math.floor(xPixel / 256);
        double yTile = Math.floor(yPixel / 256);

        // Only the column wraps. Java's % keeps the sign, so with 4 tiles per side -1 becomes 3.
        // At zoom 17 there is one tile, so longitude 180 gives column 1, wrapped to 0. The row is
        // not wrapped.
        if (xTile < 0 || xTile >= tilesPerSide) {
            int xTileP = ((int) xTile) % ((int) tilesPerSide);
            xTile = xTileP < 0 ? xTileP + tilesPerSide : xTileP;
        }
        tile.x = (int) xTile;
        tile.y = (int) yTile;

        BoundingBox bounds = tileBounds(tile.x, tile.y, zoom);
        return new TileRef(zoom, bounds, tile.x, tile.y);
    }

    public final MapTile offsetTile(MapTile tile, int offsetX, int offsetY) {
        TileRef ref = (TileRef) tile;
        // Rows grow southward, so a positive offsetY moves north. The column is not wrapped here.
        int newY = ref.row - offsetY;
        int newX = ref.column + offsetX;
        return new TileRef(ref.zoom, tileBounds(newX, newY, ref.zoom), newX, newY);
    }

    public final boolean hasTile(MapTile tile) {
        TileRef ref = (TileRef) tile;

        // Existence test: opening without create throws when the store is absent, and that is
        // reported as false.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append(ref.column).append(".").append(ref.row).append(".")
                    .append(ref.zoom).toString(), false);
            if (store != null) {
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e1) {
            }
            return false;
        }
        return false;
    }

    public final void downloadTile(MapTile tile, boolean mustFetch) {
        // the checked "Server Error" exception is passed on unchecked, as the interface declares none
        try {
            TileRef ref = (TileRef) tile;

            // A stored tile is not fetched again, and tile.data is left untouched.
            if (hasTile(tile)) {
                return;
            }
            tile.data = loader.fetchTile(ref.column, ref.row, ref.zoom);

            if (tile.data == null) {
                throw new Exception("Server Error");
            }

            // Checked again after the fetch so a store saved meanwhile gets no second record;
            // loadTile reads only record 1.
            if (hasTile(tile) || tile.data == null)
                return;

            saveTile(tile);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * A missing store leaves tileRef.data unchanged. A store that opens while tileRef.data stays
     * null is deleted.
     */
    public final synchronized void loadTile(MapTile tile) {
        TileRef tileRef = (TileRef) tile;

        RecordStore store = null;
        String tileKey = null;
        try {
            tileKey = new StringBuffer().append(tileRef.column).append(".").append(tileRef.row).append(".")
                    .append(tileRef.zoom).toString();
            store = RecordStore.openRecordStore(tileKey, false);

            byte[] bufferData = store.getRecord(1);
            tileRef.data = bufferData;
        } catch (Exception e) {
            System.out.println(e.toString());
            // if the tile data was corrupted, the
            // record store cannot be read, so deleted
            // it. This allows the corresponding tile
            // to return for re-download
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            if (tileRef.data == null) {
                try {
                    if (tileKey != null) {
                        RecordStore.deleteRecordStore(tileKey);
                    }
                } catch (Exception e3) {
                }
            }
        }
    }

    private void saveTile(MapTile tile) {
        TileRef ref = (TileRef) tile;

        RecordStore store = null;
        String tileKey = new StringBuffer().append(ref.column).append(".").append(ref.row).append(".")
                .append(ref.zoom).toString();
        // Retries only after RecordStoreFullException: the partly written store is removed,
        // deleteOldRecordStores(-1) runs, and the save starts again. Any other exception ends the
        // save.
        boolean deletedRetry = false;
        do {
            try {
                store = RecordStore.openRecordStore(tileKey, true);
                store.addRecord(tile.data, 0, tile.data.length);
                store.closeRecordStore();
                deletedRetry = false;

                // This bookkeeping is inside the try, so a failure here ends the loop through the
                // generic catch.
                ConfigStore controller = midlet.getController();
                if (AppState.cachedItems == null) {
                    controller.trimRecordStores();
                } else {
                    AppState.cachedItems.addElement(tileKey);
                    // The list is capped at 120 keys; at 123 keys deleteOldRecordStores(3) is
                    // called.
                    if (AppState.cachedItems.size() > 120) {
                        controller.deleteOldRecordStores(AppState.cachedItems.size() - 120);
                    }
                }
            } catch (RecordStoreFullException full) {
                try {
                    // openRecordStore(tileKey, true) has already created the store, so it exists
                    // even though addRecord failed.
                    if (hasTile(tile)) {
                        try {
                            if (store != null)
                                store.closeRecordStore();
                            RecordStore.deleteRecordStore(tileKey);
                        } catch (Exception e0) {
                            System.out.println("SaveTile failed " + e0.toString());
                        }
                    }
                } catch (Exception e1) {
                    System.out.println("deleteRecordStore failed " + e1.toString());
                }
                store = null;
                deletedRetry = true;
                midlet.getController().deleteOldRecordStores(-1);
            } catch (Exception e2) {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (Exception e3) {
                }
                deletedRetry = false;
                break;
            }
        } while (deletedRetry);
    }

    /**
     * Writes pixels per degree into tilePoint: x per degree of longitude, y per 180th of the world
     * height, truncated. Zoom 10 gives 32768 pixels, x = 91, y = 182; zoom 17 gives x = 0.
     */
    public final void fillTileSize(int zoom, IntPoint tilePoint) {
        int worldPixels = 256 * (1 << (17 - zoom));
        tilePoint.y = worldPixels;
        tilePoint.x = (int) (tilePoint.y / 360.0);
        tilePoint.y = (int) (tilePoint.y / 180.0);
    }

    public final void onReplyWith(byte[] data, Object value) {
    }

    public final void onFailureWith(byte tag, Object value) {
    }

    public final void onReply(byte[] data, byte tag) {
    }

    public final void onFailure(byte value) {
    }

    /**
     * message, detail and entry must be non-null. Shutdown happens only for the exact memory-full
     * message; entry gets the current view either way.
     */
    public final void onCommand(String message, String detail, AlertController entry) {
        if (message.equals("Application memory full. Cannot save data!")) {
            if (detail.equals(new String(detail))) {
                midlet.shutdown();
            }
        }
        entry.setCurrent(midlet.state.map.current);
    }

    public final void deleteTile(MapTile tile) {
        TileRef ref = (TileRef) tile;
        String tileKey = new StringBuffer().append(ref.column).append(".").append(ref.row).append(".").append(ref.zoom)
                .toString();
        try {
            // Failures, including a store that does not exist, are ignored.
            RecordStore.deleteRecordStore(tileKey);
        } catch (Exception e2) {
        }
    }

    // throws any Throwable without a checked-exception declaration
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Never returns normally; the return type only lets callers write "throw
        // rethrowUnchecked(t)" so that statement ends the method.
        throw (T) thrown;
    }

}
