/*
 * Reads the Reader byte format from an InputStream, always holding one byte read ahead. The
 * constructor and every readByte fetch the next byte into current, so endOfFile is correct before
 * a read rather than after one. Integers use 7 bits per byte, lowest group first, with the high
 * bit set while more bytes follow, as StringWriter.writeInteger produces them.
 */
package nl.torvilio.buffer;

import java.io.InputStream;

public class StreamReader implements Reader {
    private InputStream stream;
    private boolean eof;
    private byte current;

    public StreamReader(InputStream stream) {
        this.stream = stream;

        // Primes the look-ahead byte, so endOfFile is already true for an empty stream.
        readNext();
    }

    private void readNext() {
        try {
            int current = stream.read();
            if (current == -1) {
                this.eof = true;
            } else {
                this.eof = false;
                this.current = (byte)current;
            }
        }
        catch (Exception ex) {
            // A read error counts as end of stream, so callers see it only through endOfFile.
            eof = true;
        }
    }

    public boolean endOfFile() {
        return eof;
    }

    public byte readByte() {
        // At end of stream 0 is returned instead of failing, which ends any integer being read.
        byte byt = eof ? 0 : current;

        readNext();

        return byt;
    }

    public int readInteger() {
        int num = 0, n = 0;
        byte byt;

        byt = readByte();
        // Example: bytes 0xAC 0x02 give 0x2C, then 0x02 shifted by 7, which is 44 + 256 = 300.
        while ((byt & 0x80) == 0x80) {
            num |= (byt & 0x7f) << n*7;
            n++;
            byt = readByte();
        }
        num |= (byt & 0x7f) << n*7;

        return num;
    }

    public String readString() {
        byte[] bytes = new byte[readInteger()];
        int index = 0;

        // If the stream ends early, the remaining slots stay zero, and the decoded string keeps
        // its full declared length.
        while (index < bytes.length && !endOfFile())
            bytes[index++] = readByte();

        try {
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
