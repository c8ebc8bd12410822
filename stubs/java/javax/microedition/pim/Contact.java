/* Stand-in for JSR-75's Contact: the constants the MIDlet uses, with the specification's values (see PIM). */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100;
    int EMAIL = 103;
    int NAME = 106;
    int TEL = 115;

    int ADDR_POBOX = 0;
    int ADDR_EXTRA = 1;
    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_REGION = 4;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int NAME_OTHER = 2;
    int NAME_PREFIX = 3;
    int NAME_SUFFIX = 4;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_WORK = 512;
}
