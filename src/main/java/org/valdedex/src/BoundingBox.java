package org.valdedex.src;

/**
 * Geographic rectangle given by its north-east and south-west corners.
 */
public final class BoundingBox {
    public GeoCoordinate northEast;
    public GeoCoordinate southWest;

    public BoundingBox(GeoCoordinate northEast, GeoCoordinate southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public BoundingBox(double north, double east, double south, double west) {
        this(new GeoCoordinate(north, east), new GeoCoordinate(south, west));
    }

    /**
     * Edges count as inside.
     */
    public final boolean contains(GeoCoordinate point) {
        return point.latitude <= northEast.latitude && point.latitude >= southWest.latitude
                && point.longitude <= northEast.longitude && point.longitude >= southWest.longitude;
    }
}
