/*
 * Keeps fields 16 and 17 of a $GPGSA sentence as strings while NmeaParser streams its fields in,
 * then copies them into the record's hdop and vdop.
 */
package unnamed;

final class GsaHandler
        implements SentenceHandler {
    private String hdop;
    private String vdop;

    private GsaHandler(byte b) {
        this.hdop = null;
        this.vdop = null;
    }

    public final void onField(short field, byte[] data, int offset, int length) {
        switch (field) {
            // The sentence id counts as field 0, and field 17 ends at '*', so the checksum is not
            // part of it.
            case 16:
                this.hdop = new String(data, offset, length);
                break;
            case 17:
                this.vdop = new String(data, offset, length);
                break;
            default:
                break;
        }
    }

    public final void applyTo(RecordData record) {
        record.hdop = this.hdop;
        record.vdop = this.vdop;
    }

    GsaHandler() {
        this((byte) 0);
    }
}
