/*
 * Stand-in for a phone's contact list (see PIM). The contacts live in the text file named by the
 * system property pim.contacts, one contact a line. A line is tab-separated values, each
 * FIELD:ATTRIBUTES:TEXT, where a string-array field (NAME, ADDR) joins its elements with ';'.
 * Example: 106:0:;Asha Rao;;;	115:16:9876543210
 * A missing file is an empty phone book; commit() and removeContact() rewrite the file.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class FileContactList implements ContactList {

    static Path file() {
        return Paths.get(System.getProperty("pim.contacts", "contacts.txt"));
    }

    static synchronized List<String> readLines() {
        try {
            return new ArrayList<>(Files.readAllLines(file(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    static synchronized void writeLines(List<String> lines) throws PIMException {
        try {
            Files.write(file(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new PIMException("Cannot write " + file() + ": " + e);
        }
    }

    public Enumeration items() {
        List<Contact> contacts = new ArrayList<>();
        for (String line : readLines()) {
            if (!line.trim().isEmpty()) {
                contacts.add(new FileContact(line));
            }
        }
        return Collections.enumeration(contacts);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.ADDR || field == Contact.TEL || field == Contact.EMAIL;
    }

    public int stringArraySize(int field) {
        if (field == Contact.NAME) {
            return 5;
        }
        if (field == Contact.ADDR) {
            return 7;
        }
        throw new IllegalArgumentException("Not a string-array field: " + field);
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return element >= 0 && element < stringArraySize(field);
    }

    public void close() {
    }

    public Contact createContact() {
        return new FileContact(null);
    }

    public void removeContact(Contact contact) throws PIMException {
        List<String> lines = readLines();
        if (!lines.remove(((FileContact) contact).storedLine)) {
            throw new PIMException("Contact not in the list");
        }
        writeLines(lines);
    }
}
