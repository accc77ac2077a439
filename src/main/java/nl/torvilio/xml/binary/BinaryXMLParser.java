/*
 * Rebuilds an XML node tree from the binary form that BinaryXMLWriter produces. A stream holds two
 * symbol tables, element names first and attribute names second, followed by single-byte tokens
 * whose integer operands index those tables. The current field is the insertion point. Opening
 * tokens for elements with children move it down to the new element, the end token moves it back
 * to the parent, and every other node is appended where it points. Because current is kept between
 * calls, a second parse on the same instance continues from wherever the first one stopped.
 */
package nl.torvilio.xml.binary;

import java.io.InputStream;

import nl.torvilio.buffer.Reader;
import nl.torvilio.buffer.StreamReader;
import nl.torvilio.buffer.StringReader;
import nl.torvilio.xml.XMLCDATA;
import nl.torvilio.xml.XMLComment;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLFragment;
import nl.torvilio.xml.XMLNode;
import nl.torvilio.xml.XMLText;

public class BinaryXMLParser
{
    /**
     * Node that new children are appended to; it starts at the root fragment and changes only
     * inside parse.
     */
    private XMLNode current;

    public BinaryXMLParser(XMLFragment root)
    {
        this.current = root;
    }

    public void parse(Reader reader)
    {
        // The tables must be read in this order and before any token, because the writer saves
        // element names first and attribute names second.
        SymbolDecodeTable nameTable = new SymbolDecodeTable();
        nameTable.LoadFromReader(reader);

        SymbolDecodeTable attributeNameTable = new SymbolDecodeTable();
        attributeNameTable.LoadFromReader(reader);

        // A token byte that matches no branch, such as bxNone, is consumed and skipped. An id that
        // is missing from its table decodes to null.
        while (!reader.endOfFile())
        {
            byte token = reader.readByte();
            if (token == BinaryXMLToken.bxElement)
            {
                String elementName = nameTable.decode(reader.readInteger());
                XMLElement element = new XMLElement(elementName);
                this.current.appendChild(element);
                // Descend so that the following nodes become children of this element; a matching
                // bxEndElement is expected later.
                this.current = element;
                int attributeCount = reader.readInteger();
                for (int i = 0; i < attributeCount; i ++)
                {
                    String key = attributeNameTable.decode(reader.readInteger());
                    String value = reader.readString();
                    element.setAttribute(key, value);
                }
            }
            else if (token == BinaryXMLToken.bxEndElement)
            {
                // Climbs one level, undoing the descent made for bxElement or bxElementNoAttr.
                this.current = this.current.parentNode();
            }
            else if (token == BinaryXMLToken.bxEmptyElement)
            {
                String elementName = nameTable.decode(reader.readInteger());
                XMLElement element = new XMLElement(elementName);
                // Empty variants append without descending, so no end token follows them.
                this.current.appendChild(element);
                int attributeCount = reader.readInteger();
                for (int i = 0; i < attributeCount; i ++)
                {
                    String key = attributeNameTable.decode(reader.readInteger());
                    String value = reader.readString();
                    element.setAttribute(key, value);
                }
            }
            else if (token == BinaryXMLToken.bxElementNoAttr)
            {
                String elementName = nameTable.decode(reader.readInteger());
                XMLElement element = new XMLElement(elementName);
                this.current.appendChild(element);
                this.current = element;
            }
            else if (token == BinaryXMLToken.bxEmptyElementNoAttr)
            {
                String elementName = nameTable.decode(reader.readInteger());
                XMLElement element = new XMLElement(elementName);
                this.current.appendChild(element);
            }
            else if (token == BinaryXMLToken.bxText)
            {
                String data = reader.readString();
                XMLText text = new XMLText(data);
                this.current.appendChild(text);
            }
            else if (token == BinaryXMLToken.bxComment)
            {
                String data = reader.readString();
                XMLComment comment = new XMLComment(data);
                this.current.appendChild(comment);
            }
            else if (token == BinaryXMLToken.bxCDATA)
            {
                String data = reader.readString();
                XMLCDATA cdata = new XMLCDATA(data);
                this.current.appendChild(cdata);
            }
        }
    }

    public void parse(byte[] data)
    {
        parse(new StringReader(data));
    }

    public void parse(InputStream stream)
    {
        parse(new StreamReader(stream));
    }

}
