/*
 * Builds the Reader byte format in memory. Each call appends to one ByteArrayOutputStream, and
 * toByteArray returns everything written so far.
 */
package nl.torvilio.buffer;

import java.io.ByteArrayOutputStream;

public class StringWriter implements Writer {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StringWriter() {

    }

    public void writeByte(byte b) {
        buffer.write(b);
    }

    /**
     * Zero still writes one 0 byte because of the do-while. For example, 300 becomes 0xAC (0x2C
     * with the continuation bit) and then 0x02.
     */
    public void writeInteger(int number) {
        do {
            byte byt = (byte)(number & 0x7f);
            number = number >> 7;
            // continuation bit marks that more 7-bit groups follow
            if (number == 0)
                buffer.write(byt);
            else
                buffer.write(byt | 0x80);
        } while (number != 0);
    }

    public void writeString(String str) {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            // The prefix is the UTF-8 byte count, not the char count, so "é" is written as 2 then
            // two bytes.
            writeInteger(bytes.length);
            buffer.write(bytes);
        } catch (Exception ex) {
            // A failure in getBytes, such as a null str, happens before anything is written, so
            // the buffer is left as it was.
            ex.printStackTrace();
        }
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
