package unnamed;

/**
 * Stores the decoded fields of a record and copies them into a
 * RecordData.
 */
final class RecordDecoder implements SentenceHandler
{
    private String fixQuality = null;
    private String satellites = null;
    private String altitude = null;
    private String latitude = null;
    private char northSouth;
    private String longitude = null;
    private char eastWest;

    /**
     * Field codes: 9 altitude, 7 satellites, 6 fixQuality, 4 longitude, 3 northSouth, 2 latitude,
     * 5 eastWest; any other code is ignored. Bytes are decoded with the platform default charset.
     */
    public final void onField(short field, byte parsedfield[], int index, int length)
    {
        switch(field)
        {
        case 9:
            // Only altitude turns null when empty; the other text fields keep an empty string.
            if(length > 0)
                altitude = new String(parsedfield, index, length);
            else
                altitude = null;
            break;

        case 7:
            satellites = new String(parsedfield, index, length);
            break;

        case 6:
            fixQuality = new String(parsedfield, index, length);
            break;

        case 4:
            longitude = new String(parsedfield, index, length);
            break;

        case 3:
            // Takes only the first byte, and keeps the previous value when the field is empty.
            if(length > 0)
                northSouth = (char)parsedfield[index];
            break;

        case 2:
            latitude = new String(parsedfield, index, length);
            break;

        case 5:
            if(length > 0)
                eastWest = (char)parsedfield[index];
            break;

        default:
            break;
        }
    }

    /**
     * Copies the decoded values into the given record.
     * @param recordData
     *            the record to fill in.
     */
    public final void applyTo(RecordData recordData)
    {
        // Fields not decoded here, such as time and name, are left as they are in the record.
        recordData.fixQuality = fixQuality;
        recordData.satellites = satellites;
        recordData.altitude = altitude;
        recordData.latitude = latitude;
        recordData.northSouth = northSouth;
        recordData.longitude = longitude;
        recordData.eastWest = eastWest;
    }
}
