/*
 * Stand-in for the JSR-75 phone book (javax.microedition.pim), which no registry serves: only the
 * members the MIDlet calls. One contact list, kept in the plain text file named by the system
 * property pim.contacts (see FileContactList).
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM() {
        public String[] listPIMLists(int pimListType) {
            return pimListType == CONTACT_LIST ? new String[] { "Contacts" } : new String[0];
        }

        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("Only contact lists are kept");
            }
            return new FileContactList();
        }

        public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
            if (!"Contacts".equals(name)) {
                throw new PIMException("No list " + name);
            }
            return openPIMList(pimListType, mode);
        }
    };

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
