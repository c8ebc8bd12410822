/*
 * Gathers the fields of a position record by numeric tag through onField, then copies them into a
 * RecordData with applyTo. Values persist between records, so a tag missing from a later record
 * keeps its earlier value. Tags other than 1 and 3 to 9 are ignored. String fields are decoded
 * with the platform default charset.
 */
package unnamed;

final class RecordParser
        implements SentenceHandler {
    private String date = null;
    private String time = null;
    private String latitude = null;
    private char northSouth;
    private String longitude = null;
    private char eastWest;
    private String speed = null;
    private String course = null;

    public final void onField(short tagId, byte[] buff, int off, int len) {
        switch (tagId) {
            case 1:
                this.time = new String(buff, off, len);
                break;
            case 3:
                this.latitude = new String(buff, off, len);
                break;
            case 4:
                // Only the first byte is kept, cast to char, so "N" gives 'N'. An empty field
                // leaves the previous hemisphere.
                if (len > 0)
                    this.northSouth = (char) buff[off];
                break;
            case 5:
                this.longitude = new String(buff, off, len);
                break;
            case 6:
                if (len > 0)
                    this.eastWest = (char) buff[off];
                break;
            case 7:
                this.speed = new String(buff, off, len);
                break;
            case 8:
                // An empty field 8 keeps the previous course, while other string tags become empty
                // strings.
                if (len > 0)
                    this.course = new String(buff, off, len);
                break;
            case 9:
                // date is kept only at exactly 6 bytes, and other lengths leave it unchanged.
                if (len == 6)
                    this.date = new String(buff, off, len);
                break;
        }

    }

    /**
     * All eight fields are copied, including ones never set, which stay null, or '\0' for the
     * chars. No parser field is reset here.
     */
    public final void applyTo(RecordData rec) {
        rec.date = this.date;
        rec.time = this.time;
        rec.latitude = this.latitude;
        rec.northSouth = this.northSouth;
        rec.longitude = this.longitude;
        rec.eastWest = this.eastWest;
        rec.speed = this.speed;
        rec.course = this.course;
    }
}
