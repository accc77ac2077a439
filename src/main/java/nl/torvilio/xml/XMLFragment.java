/*
 * A node that holds a sequence of top-level children and serves as the entry point for reading and
 * writing them. The text and binary parsers append the nodes they build to this fragment.
 * getAsXML, getAsHTML and getAsBinaryXML walk the children through a writer. The create methods
 * only build detached nodes, which callers still have to append.
 */
package nl.torvilio.xml;

import android.util.Log;

import java.io.InputStream;

import nl.torvilio.ml.HTMLWriter;
import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.XMLWriter;
import nl.torvilio.xml.binary.BinaryXMLParser;
import nl.torvilio.xml.binary.BinaryXMLWriter;

import org.xml.sax.SAXException;

public class XMLFragment extends XMLNode {
  public XMLFragment() {
  }

  public void transfer(MLTokenSink ts) {
    XMLNode child = firstChild();
    while (child != null) {
      child.transfer(ts);
      child = child.nextSibling();
    }
  }

  public void debug() {
    Log.d("XML", "XMLFragment");
    XMLNode child = this.firstChild();
    while (child != null) {
      child.debug();
      child = child.nextSibling();
    }
  }

  public XMLNode copy() {
    XMLFragment result = new XMLFragment();
    result.assign(this);
    return result;
  }

  /**
   * Adds copies of the source's children after the existing ones, going through this.appendChild
   * so that subclasses such as XMLDocument apply their own checks.
   */
  public void assign(XMLFragment source) {
    XMLNode child = source.firstChild();
    while (child != null) {
      this.appendChild(child.copy());
      child = child.nextSibling();
    }
  }

  public XMLElement createElement(String name) {
    return new XMLElement(name);
  }

  public XMLText createText(String data) {
    return new XMLText(data);
  }

  public XMLComment createComment(String data) {
    return new XMLComment(data);
  }

  public XMLCDATA createCDATA(String data) {
    return new XMLCDATA(data);
  }

  public XMLPI createPI(String name, String data) {
    XMLPI result = new XMLPI(name);
    result.setData(data);
    return result;
  }

  public String getAsXML() {
    XMLWriter mlw = new XMLWriter();
    this.transfer(mlw);
    return mlw.toString();
  }

  public String getAsHTML() {
    HTMLWriter mlw = new HTMLWriter();
    this.transfer(mlw);
    return mlw.toString();
  }

  /**
   * Parse errors are printed and swallowed, so nodes built before the error stay in the tree and
   * the caller gets no signal.
   */
  public void setAsXML(String source) {
    XMLParser xp = new XMLParser(this);
    try {
      xp.parse(source);
    } catch (SAXException e) {
      e.printStackTrace();
    }
  }

  /**
   * Catches every exception, I/O errors from the stream included, with the same print-and-continue
   * handling.
   */
  public void setAsXMLInputStream(InputStream source) {
    XMLParser xp = new XMLParser(this);
    try {
      xp.parse(source);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public byte[] getAsBinaryXML() {
    BinaryXMLWriter writer = new BinaryXMLWriter();
    writer.transfer(this);
    return writer.toByteArray();
  }

  public void setAsBinaryXML(byte[] source) {
    BinaryXMLParser parser = new BinaryXMLParser(this);
    parser.parse(source);
  }

  public void setAsBinaryInputStream(InputStream source) {
    BinaryXMLParser parser = new BinaryXMLParser(this);
    parser.parse(source);
  }
}
