/* Stand-in for JSR-75's PIMItem: the members the MIDlet calls (see PIM). */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    String[] getStringArray(int field, int index);

    int countValues(int field);

    String getString(int field, int index);

    void addStringArray(int field, int attributes, String[] value);

    void addString(int field, int attributes, String value);

    void commit() throws PIMException;
}
