package unnamed;

/**
 * A plain holder for one record's text fields, plus two single-character codes.
 */
final class RecordData
{
    public String id;
    public String title;
    public String name;
    public String description;
    public String summary;
    public char rating;
    public String note;
    public char level;
    public String author;
    public String url;
    public String email;
    public String phone;
    public String address;
    public String typeCode;
    public String notes;
    public String extra;

    public RecordData()
    {
    }

    /**
     * Copies field by field. The strings are shared, which works because String is immutable.
     */
    public RecordData(RecordData other)
    {
        id = other.id;
        title = other.title;
        name = other.name;
        description = other.description;
        summary = other.summary;
        rating = other.rating;
        note = other.note;
        level = other.level;
        author = other.author;
        url = other.url;
        email = other.email;
        phone = other.phone;
        address = other.address;
        typeCode = other.typeCode;
        notes = other.notes;
        extra = other.extra;
    }
}
