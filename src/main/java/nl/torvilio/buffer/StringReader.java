/*
 * Reads the Reader byte format from an in-memory array, using pos as the cursor and size as the
 * end. Unlike StreamReader, readByte has no end check, so reading past the array throws
 * ArrayIndexOutOfBoundsException. Callers should check endOfFile first.
 */
package nl.torvilio.buffer;

public class StringReader implements Reader {
    private byte[] bytes;
    private int size;
    private int pos;

    public StringReader(byte[] bytes) {
        this.bytes = bytes;
        this.size = bytes.length;
        this.pos = 0;
    }

    public boolean endOfFile() {
        return pos >= size;
    }

    public byte readByte() {
        return bytes[pos++];
    }

    public int readInteger() {
        int num = 0, n = 0;
        byte byt;

        byt = readByte();
        while ((byt & 0x80) == 0x80) {
            num |= (byt & 0x7f) << n*7;
            n++;
            byt = readByte();
        }
        num |= (byt & 0x7f) << n*7;

        return num;
    }

    public String readString() {
        int n = readInteger();

        try {
            // Decodes in place from the array. pos moves only after decoding succeeds, so a length
            // longer than the remaining bytes makes the constructor throw, returns null and leaves
            // pos unchanged.
            String str = new String(bytes, pos, n, "UTF-8");
            pos += n;
            return str;
        } catch (Exception ex) {
            return null;
        }
    }
}
