package unnamed;

/**
 * Stores the decoded fields of a record and copies them into a
 * RecordData.
 */
final class RecordDecoder implements SentenceHandler
{
    private String author = null;
    private String url = null;
    private String id = null;
    private String summary = null;
    private char rating;
    private String note = null;
    private char level;

    /**
     * Field codes: 9 id, 7 url, 6 author, 4 note, 3 rating, 2 summary, 5 level; any other code is
     * ignored. Bytes are decoded with the platform default charset.
     */
    public final void onField(short field, byte parsedfield[], int index, int length)
    {
        switch(field)
        {
        case 9:
            // Only id turns null when empty; the other text fields keep an empty string.
            if(length > 0)
                id = new String(parsedfield, index, length);
            else
                id = null;
            break;

        case 7:
            url = new String(parsedfield, index, length);
            break;

        case 6:
            author = new String(parsedfield, index, length);
            break;

        case 4:
            note = new String(parsedfield, index, length);
            break;

        case 3:
            // Takes only the first byte, and keeps the previous value when the field is empty.
            if(length > 0)
                rating = (char)parsedfield[index];
            break;

        case 2:
            summary = new String(parsedfield, index, length);
            break;

        case 5:
            if(length > 0)
                level = (char)parsedfield[index];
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
        // Fields not decoded here, such as title and name, are left as they are in the record.
        recordData.author = author;
        recordData.url = url;
        recordData.id = id;
        recordData.summary = summary;
        recordData.rating = rating;
        recordData.note = note;
        recordData.level = level;
    }
}
