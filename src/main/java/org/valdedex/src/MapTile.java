package org.valdedex.src;

import javax.microedition.lcdui.Image;

/*
 * Holds the data of one map tile and performs
 * latlon<->pixel coordinate transformations within
 * its bounding box. A tile is 256x256 pixels.
 */

public abstract class MapTile {

    public BoundingBox area;
    protected Image image;
    protected int zoom;
    public byte[] data;
    public byte state;
    public boolean disposed;
    private int pixelHeight;
    private int pixelWidth;
    protected double latPerPixel;
    protected double lngPerPixel;

    public MapTile(int zoom, int width, int height, BoundingBox area) {
        reset();
        disposed = false;
        this.zoom = zoom;
        this.area = area;
        pixelWidth = 256;
        pixelHeight = 256;
    }

    public MapTile() {
        reset();
        disposed = false;
    }

    /**
     * Marks the tile disposed; the constructors clear the flag again only after calling this.
     */
    public void reset() {
        disposed = true;
        image = null;
        data = null;
        area = null;
        latPerPixel = Double.NaN;
        lngPerPixel = Double.NaN;
        pixelHeight = pixelWidth = 0;
        data = null;
        state = 6;
        zoom = 0;
    }

    public abstract String getName();

    /**
     * Only points inside the 256x256 tile map to a coordinate; anything outside gives a NaN
     * coordinate.
     */
    public final GeoCoordinate pixelToLatLng(IntPoint point) {
        int x = point.x;
        int y = point.y;
        updateScale();
        if (x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight) {
            return new GeoCoordinate(area.northEast.latitude - (y * lngPerPixel), area.southWest.longitude + (x * latPerPixel));
        } else {
            return new GeoCoordinate(Double.NaN, Double.NaN);
        }
    }

    public final IntPoint latLngToPixel(GeoCoordinate coord, boolean checkCollision) {
        double latitude = coord.latitude;
        double longitude = coord.longitude;
        IntPoint p = new IntPoint();
        updateScale();
        // When checkCollision is true the position is computed even for coordinates outside area,
        // so it may fall outside 0..255.
        if (checkCollision || area.contains(new GeoCoordinate(latitude, longitude))) {
            p.x = HttpRequester.roundHalfUp((longitude - area.southWest.longitude) / latPerPixel);
            p.y = HttpRequester.roundHalfUp((area.northEast.latitude - latitude) / lngPerPixel);
        }
        return p;
    }

    /**
     * The scale is computed once and cached until reset sets it back to NaN. For example, a
     * latitude span of 0.0512 over 256 rows gives 0.0002 degrees per pixel. If reading area
     * throws, both values become 0.
     */
    public final void updateScale() {
        if (disposed) {
            System.out.println("Accessing disposed tile: " + getName());
        }
        try {
            if (!(Double.isNaN(lngPerPixel) || Double.isNaN(latPerPixel))) {
                return;
            }
            double latWidth = Math.abs(area.northEast.latitude - area.southWest.latitude);
            double lonWidth = Math.abs(area.northEast.longitude - area.southWest.longitude);
            // lngPerPixel holds the latitude degrees per row and latPerPixel the longitude degrees
            // per column, matching how the conversions above use them.
            lngPerPixel = latWidth / pixelHeight;
            latPerPixel = lonWidth / pixelWidth;

        } catch (Exception e) {
            lngPerPixel = latPerPixel = 0;
        }
    }
}
