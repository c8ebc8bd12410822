/* Stand-in for JSR-75's PIMList: the members the MIDlet calls (see PIM). */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close() throws PIMException;
}
