package unnamed;

final class RecordParser
        implements SentenceHandler {
    private String typeCode = null;
    private String title = null;
    private String subtitle = null;
    private char flagChar;
    private String summary = null;
    private char statusChar;
    private String notes = null;
    private String extra = null;

    /**
     * Unlisted tags are ignored, and repeated tags overwrite earlier values. Strings decode with
     * the platform default charset.
     */
    public final void onField(short tagId, byte[] buff, int off, int len) {
        switch (tagId) {
            case 1:
                this.title = new String(buff, off, len);
                break;
            case 3:
                this.subtitle = new String(buff, off, len);
                break;
            case 4:
                // Char fields take only the first byte, and an empty field keeps the previous
                // char.
                if (len > 0)
                    this.flagChar = (char) buff[off];
                break;
            case 5:
                this.summary = new String(buff, off, len);
                break;
            case 6:
                if (len > 0)
                    this.statusChar = (char) buff[off];
                break;
            case 7:
                this.notes = new String(buff, off, len);
                break;
            case 8:
                // An empty field 8 keeps the previous extra, while other string tags become empty
                // strings.
                if (len > 0)
                    this.extra = new String(buff, off, len);
                break;
            case 9:
                // typeCode is kept only at exactly 6 bytes, and other lengths leave it unchanged.
                if (len == 6)
                    this.typeCode = new String(buff, off, len);
                break;
        }

    }

    /**
     * Every field is copied, including nulls, over the record's values.
     */
    public final void applyTo(RecordData rec) {
        rec.typeCode = this.typeCode;
        rec.title = this.title;
        rec.summary = this.subtitle;
        rec.rating = this.flagChar;
        rec.note = this.summary;
        rec.level = this.statusChar;
        rec.notes = this.notes;
        rec.extra = this.extra;
    }
}
