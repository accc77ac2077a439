/*
 * Byte codes that tag each record in the binary XML token stream. The writer emits every code
 * except bxNone, and the parser skips any byte it does not recognise.
 */
package nl.torvilio.xml.binary;

public class BinaryXMLToken
{
    public static final byte bxNone                   = 0x00;
    public static final byte bxElement                = 0x01;
    public static final byte bxEndElement             = 0x02;
    public static final byte bxEmptyElement           = 0x03;
    public static final byte bxElementNoAttr          = 0x04;
    public static final byte bxEmptyElementNoAttr     = 0x05;
    public static final byte bxText                   = 0x06;
    public static final byte bxComment                = 0x07;
    public static final byte bxCDATA                  = 0x08;
}
