/*
 * Reading side of a compact byte format of raw bytes, 7-bit variable-length integers and
 * length-prefixed strings, written by Writer.
 */
package nl.torvilio.buffer;

public interface Reader {
    boolean endOfFile();
    byte readByte();
    int readInteger();
    String readString();
}
