package unnamed;

final class GsaHandler
        implements SentenceHandler {
    private String fixMode;
    private String dilution;

    private GsaHandler(byte b) {
        this.fixMode = null;
        this.dilution = null;
    }

    /**
     * Keeps only fields 16 and 17, counting the sentence id as field 0. All other fields are
     * ignored.
     */
    public final void onField(short field, byte[] data, int offset, int length) {
        switch (field) {
            case 16:
                this.fixMode = new String(data, offset, length);
                break;
            case 17:
                this.dilution = new String(data, offset, length);
                break;
            default:
                break;
        }
    }

    /**
     * Writes both values even when null, so a short sentence clears what an earlier one set.
     */
    public final void applyTo(RecordData record) {
        record.description = this.fixMode;
        record.email = this.dilution;
    }

    GsaHandler() {
        this((byte) 0);
    }
}
