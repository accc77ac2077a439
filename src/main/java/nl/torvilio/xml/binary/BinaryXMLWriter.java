/*
 * Serialises an XML node tree into the compact binary form that BinaryXMLParser reads. transfer
 * walks the tree twice. The first pass gives an integer id to each distinct element and attribute
 * name, then both tables are written, and the second pass emits tokens that refer to names by
 * those ids. All bytes collect in one in-memory writer that toByteArray returns, so calling
 * transfer again appends a second table pair and token stream after the first.
 */
package nl.torvilio.xml.binary;

import nl.torvilio.buffer.StringWriter;
import nl.torvilio.xml.XMLAttribute;
import nl.torvilio.xml.XMLAttributeList;
import nl.torvilio.xml.XMLCDATA;
import nl.torvilio.xml.XMLComment;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;
import nl.torvilio.xml.XMLText;

public class BinaryXMLWriter
{
    protected StringWriter writer;
    /**
     * Element names and attribute names are numbered separately, so the same id can stand for
     * different names in the two tables.
     */
    protected SymbolEncodeTable elements;
    protected SymbolEncodeTable attributes;

    public BinaryXMLWriter()
    {
        this.writer = new StringWriter();
        this.elements = new SymbolEncodeTable();
        this.attributes = new SymbolEncodeTable();
    }

    /**
     * Visits every node depth-first, not only elements, and numbers names by first appearance; for
     * example <a><b/><a/></a> gives a=1 and b=2.
     */
    private void recurseSymbols(XMLNode node)
    {
        if (node instanceof XMLElement)
        {
            XMLElement element = (XMLElement)node;
            this.elements.encodeAutoID(element.name());

            for (int i = 0; i < element.getAttributes().size(); i ++)
            {
                XMLAttribute attribute = element.getAttributes().get(i);
                this.attributes.encodeAutoID(attribute.name());
            }

        }

        XMLNode child = node.firstChild();
        while (child != null)
        {
            recurseSymbols(child);
            child = child.nextSibling();
        }
    }

    /**
     * Chooses one of four element tokens from two facts: whether the element has children and
     * whether it has attributes. For example, an empty <img src="x"/> becomes bxEmptyElement, the
     * element id, a count of 1, the attribute id, then the string x.
     */
    private void recurse(XMLNode node)
    {
        XMLElement element = null;
        if (node instanceof XMLElement)
        {
            element = (XMLElement)node;
            XMLAttributeList attributes = element.getAttributes();
            if (element.firstChild() != null)
            {
                if (attributes.size() > 0)
                {
                    this.writer.writeByte(BinaryXMLToken.bxElement);
                    this.writer.writeInteger(this.elements.encode(element.name()));

                    this.writer.writeInteger(attributes.size());
                    for (int i = 0; i < attributes.size(); i ++)
                    {
                        XMLAttribute attribute = attributes.get(i);
                        this.writer.writeInteger(this.attributes.encode(attribute.name()));
                        this.writer.writeString(attribute.value());
                    }

                }
                else
                {
                    this.writer.writeByte(BinaryXMLToken.bxElementNoAttr);
                    this.writer.writeInteger(this.elements.encode(element.name()));
                }
            }
            else
            {
                if (attributes.size() > 0)
                {
                    this.writer.writeByte(BinaryXMLToken.bxEmptyElement);
                    this.writer.writeInteger(this.elements.encode(element.name()));

                    this.writer.writeInteger(attributes.size());
                    for (int i = 0; i < attributes.size(); i ++)
                    {
                        XMLAttribute attribute = attributes.get(i);
                        this.writer.writeInteger(this.attributes.encode(attribute.name()));
                        this.writer.writeString(attribute.value());
                    }

                }
                else
                {
                    this.writer.writeByte(BinaryXMLToken.bxEmptyElementNoAttr);
                    this.writer.writeInteger(this.elements.encode(element.name()));
                }
            }
        }
        else if (node instanceof XMLText)
        {
            XMLText text = (XMLText)node;
            // Text flagged as CDATA is written with the CDATA token, so the parser reads it back
            // as an XMLCDATA node rather than as XMLText.
            this.writer.writeByte(text.cdata() ? BinaryXMLToken.bxCDATA : BinaryXMLToken.bxText);
            this.writer.writeString(text.data());
        }
        else if (node instanceof XMLComment)
        {
            XMLComment comment = (XMLComment)node;
            this.writer.writeByte(BinaryXMLToken.bxComment);
            this.writer.writeString(comment.data());
        }
        else if (node instanceof XMLCDATA)
        {
            XMLCDATA cdata = (XMLCDATA)node;
            this.writer.writeByte(BinaryXMLToken.bxCDATA);
            this.writer.writeString(cdata.data());
        }

        // Children are written for every node type, which keeps the output in document order.
        XMLNode child = node.firstChild();
        while (child != null)
        {
            recurse(child);
            child = child.nextSibling();
        }

        // Only elements that were opened with a descending token get a closing token; writing one
        // for an empty element would make the parser climb one level too far.
        if (element != null && element.firstChild() != null)
            this.writer.writeByte(BinaryXMLToken.bxEndElement);
    }

    public void transfer(XMLNode node)
    {
        // Symbols must be collected before the tables are saved and before recurse runs, because
        // encode returns 0 for any name that has not been numbered yet.
        recurseSymbols(node);
        this.elements.saveToWriter(this.writer);
        this.attributes.saveToWriter(this.writer);
        recurse(node);
    }

    public byte[] toByteArray()
    {
        return this.writer.toByteArray();
    }
}
