/* Stand-in for JSR-75's ContactList: the members the MIDlet calls (see PIM). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
