package org.valdedex.src;

/**
 * Simple value object holding a geographic coordinate.
 */
public final class GeoCoordinate {
    /**
     * Latitude of the coordinate.
     */
    public double latitude;

    /**
     * Creates a coordinate at the equator/prime meridian.
     */
    public GeoCoordinate() {
        this.latitude = 0.0;
        this.longitude = 0.0;
    }

    /**
     * No range check is done; latitude and longitude are stored exactly as given.
     */
    public GeoCoordinate(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Longitude of the coordinate.
     */
    public double longitude;
}
