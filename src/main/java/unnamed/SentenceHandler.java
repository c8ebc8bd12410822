/*
 * Receives a sentence's fields in order, then writes what it kept into a record.
 */
package unnamed;

abstract interface SentenceHandler {
    abstract void onField(short field, byte[] data, int offset, int length);

    abstract void applyTo(RecordData record);
}
