/*
 * A plain holder for one GPS reading, with NMEA fields kept as text and the two hemisphere letters
 * as chars. No parsing happens here; RecordDecoder fills some of the fields, and the copy
 * constructor duplicates a reading field by field.
 */
package unnamed;

/**
 * One GPS reading: the NMEA fields as text, plus the two hemisphere letters.
 */
final class RecordData
{
    public String altitude;
    public String time;
    public String name;
    public String hdop;
    public String latitude;
    public char northSouth;
    public String longitude;
    public char eastWest;
    public String fixQuality;
    public String satellites;
    public String vdop;
    public String phone;
    public String address;
    public String date;
    public String speed;
    public String course;

    public RecordData()
    {
    }

    public RecordData(RecordData other)
    {
        // References are copied, and because strings are immutable, later changes to either
        // record's fields do not reach the other; a null argument throws NullPointerException.
        altitude = other.altitude;
        time = other.time;
        name = other.name;
        hdop = other.hdop;
        latitude = other.latitude;
        northSouth = other.northSouth;
        longitude = other.longitude;
        eastWest = other.eastWest;
        fixQuality = other.fixQuality;
        satellites = other.satellites;
        vdop = other.vdop;
        phone = other.phone;
        address = other.address;
        date = other.date;
        speed = other.speed;
        course = other.course;
    }
}
