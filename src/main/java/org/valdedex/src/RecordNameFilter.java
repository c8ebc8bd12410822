package org.valdedex.src;

/**
 * Record filter that matches records whose leading UTF string contains a
 * given string, ignoring case.
 */
public final class RecordNameFilter
        implements javax.microedition.rms.RecordFilter {
    /**
     * Query string used for matching.
     */
    private String query = null;

    /**
     * Creates a new filter for the given query string.
     *
     * @param query the query string to match
     */
    public RecordNameFilter(final String query) {
        // query must not be null. It is lowercased once here.
        this.query = query.toLowerCase();
    }

    /**
     * Returns true if the candidate record's name contains the query.
     *
     * @param candidate the record bytes
     * @return true if the candidate matches
     */
    public final boolean matches(final byte[] candidate) {
        // Each record must begin with a writeUTF string, that is a two-byte length followed by
        // modified UTF-8. A record that cannot be read this way, such as one that is too short,
        // never matches.
        java.io.ByteArrayInputStream bais = null;
        java.io.DataInputStream dis = null;
        String recName = null;
        try {
            try {
                bais = new java.io.ByteArrayInputStream(candidate);
                dis = new java.io.DataInputStream(bais);
                recName = dis.readUTF();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception s) {
            }
        }
        // This is a case-insensitive substring test, so an empty query matches every readable
        // record.
        return (recName != null) && (recName.toLowerCase().indexOf(this.query.toLowerCase()) != -1);
    }
}
