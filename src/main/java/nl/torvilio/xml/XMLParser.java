/*
 * A SAX handler that builds the node tree inside a given fragment while Android's Xml.parse drives
 * it. A cursor starts at the fragment, moves down to each new element on a start tag and back up
 * through parentNode on an end tag; text and PIs are appended where the cursor stands. There is no
 * comment handler, so XML comments do not become nodes.
 */
package nl.torvilio.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {
  private XMLNode current;

  public XMLParser(XMLFragment document) {
    this.current = document;
  }

  public void parse(String source) throws SAXException {
    Xml.parse(source, this);
  }

  public void parse(InputStream source) throws IOException, SAXException {
    Xml.parse(source, Xml.Encoding.UTF_8, this);
  }

  public void startDocument() throws SAXException {
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    String name = qName.length() > 0 ? qName : localName;
    XMLElement el = new XMLElement(name);
    this.current.appendChild(el);
    this.current = el;
    for (int i = 0; i < attributes.getLength(); i++) {
      el.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    this.current = this.current.parentNode();
  }

  /**
   * SAX may split one text run over several calls, so each chunk is merged into a trailing XMLText
   * child: chunks "ab" then "cd" leave one node "abcd". Text directly under a "script" element is
   * flagged cdata so that it is later emitted as a CDATA token.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    String data = new String(ch, start, length);
    boolean combine = false;
    boolean cdata = false;
    if (this.current instanceof XMLElement) {
      XMLElement el = (XMLElement) this.current;
      if (el.name().equals("script")) {
        cdata = true;
      }
    }
    XMLNode node = this.current.lastChild();
    if (node != null && node instanceof XMLText) {
      combine = true;
    }
    if (combine) {
      XMLText result = (XMLText) node;
      result.cdata = cdata;
      result.data += data;
    } else {
      XMLText cd = new XMLText(data);
      cd.cdata = cdata;
      this.current.appendChild(cd);
    }
  }

  public void endDocument() throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
    XMLPI pi = new XMLPI(target);
    pi.setData(data);
    this.current.appendChild(pi);
  }
}
