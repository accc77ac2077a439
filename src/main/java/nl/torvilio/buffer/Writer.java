/*
 * Writing side of the byte format: raw bytes, 7-bit variable-length integers and length-prefixed
 * UTF-8 strings, which Reader reads back.
 */
package nl.torvilio.buffer;

public interface Writer {
    void writeByte(byte b);
    void writeInteger(int number);
    void writeString(String str);
}
