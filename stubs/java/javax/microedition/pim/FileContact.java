/* Stand-in for one phone-book contact, stored as a line of FileContactList's file (see PIM). */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.List;

final class FileContact implements Contact {

    private static final class Value {
        final int field;
        final int attributes;
        final String[] parts;

        Value(int field, int attributes, String[] parts) {
            this.field = field;
            this.attributes = attributes;
            this.parts = parts;
        }
    }

    private final List<Value> values = new ArrayList<>();

    /** The line this contact was read from or last committed as; null while new. */
    String storedLine;

    FileContact(String line) {
        storedLine = line;
        if (line == null) {
            return;
        }
        for (String entry : line.split("\t")) {
            String[] p = entry.split(":", 3);
            if (p.length == 3) {
                int field = Integer.parseInt(p[0]);
                String[] parts = isArray(field) ? p[2].split(";", -1) : new String[] { p[2] };
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].isEmpty() && isArray(field) ? null : parts[i];
                }
                values.add(new Value(field, Integer.parseInt(p[1]), parts));
            }
        }
    }

    private static boolean isArray(int field) {
        return field == NAME || field == ADDR;
    }

    private Value value(int field, int index) {
        int n = 0;
        for (Value v : values) {
            if (v.field == field && n++ == index) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException("No value " + index + " for field " + field);
    }

    public String[] getStringArray(int field, int index) {
        return value(field, index).parts.clone();
    }

    public int countValues(int field) {
        int n = 0;
        for (Value v : values) {
            if (v.field == field) {
                n++;
            }
        }
        return n;
    }

    public String getString(int field, int index) {
        return value(field, index).parts[0];
    }

    public void addStringArray(int field, int attributes, String[] value) {
        values.add(new Value(field, attributes, value.clone()));
    }

    public void addString(int field, int attributes, String value) {
        values.add(new Value(field, attributes, new String[] { value }));
    }

    private String toLine() {
        StringBuilder b = new StringBuilder();
        for (Value v : values) {
            if (b.length() > 0) {
                b.append('\t');
            }
            b.append(v.field).append(':').append(v.attributes).append(':');
            for (int i = 0; i < v.parts.length; i++) {
                if (i > 0) {
                    b.append(';');
                }
                if (v.parts[i] != null) {
                    b.append(v.parts[i].replace('\t', ' ').replace(';', ','));
                }
            }
        }
        return b.toString();
    }

    public void commit() throws PIMException {
        List<String> lines = FileContactList.readLines();
        String line = toLine();
        int at = storedLine == null ? -1 : lines.indexOf(storedLine);
        if (at >= 0) {
            lines.set(at, line);
        } else {
            lines.add(line);
        }
        FileContactList.writeLines(lines);
        storedLine = line;
    }
}
