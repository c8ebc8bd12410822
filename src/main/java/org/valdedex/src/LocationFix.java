package org.valdedex.src;

public final class LocationFix {
    public double latitude = 0;
    public double longitude = 0;
    /**
     * 0xFFFFFFFF is the int -1, a constant that fits a short, so altitude, speed and course all
     * start at -1.
     */
    public short altitude = 0xFFFFFFFF;
    public short speed = 0xFFFFFFFF;
    public short course = 0xFFFFFFFF;
    public String timestamp = "";
    public int satellites = 0;
    public boolean invalid = false;

    public LocationFix() {
    }
}
