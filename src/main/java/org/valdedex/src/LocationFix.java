package org.valdedex.src;

public final class LocationFix {
    public double latitude = 0;
    public double longitude = 0;
    /**
     * 0xFFFFFFFF is the int -1, a constant that fits a short, so mcc, mnc and cid all start at -1.
     */
    public short mcc = 0xFFFFFFFF;
    public short mnc = 0xFFFFFFFF;
    public short cid = 0xFFFFFFFF;
    public String label = "";
    public int zoom = 0;
    public boolean valid = true;

    public LocationFix() {
    }
}
