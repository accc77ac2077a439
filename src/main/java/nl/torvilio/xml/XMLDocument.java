/*
 * A fragment that tracks a single root element, which appendChild records when the first
 * XMLElement is added; adding a second element throws. Children that are not elements, such as PIs
 * or comments, are still accepted. Serialization writes an XML declaration, a newline and then
 * only the root element, while debug logs every child.
 */
package nl.torvilio.xml;

import android.util.Log;

import java.io.InputStream;

import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;

public class XMLDocument extends XMLFragment {
  private XMLElement documentElement;

  public XMLDocument() {
  }

  public XMLElement documentElement() {
    return this.documentElement;
  }

  public void transfer(MLTokenSink ts) {
    if (this.documentElement != null) {
      ts.put(MLTokenType.ML_PI, "xml");
      ts.put(MLTokenType.ML_PIDATA, "version=\"1.0\" encoding=\"utf-8\"");
      ts.put(MLTokenType.ML_DATA, "\n");
      this.documentElement.transfer(ts);
    }
  }

  public void debug() {
    Log.d("XML", "XMLDocument");
    XMLNode child = this.firstChild();
    while (child != null) {
      child.debug();
      child = child.nextSibling();
    }
  }

  /**
   * assign is inherited from XMLFragment and re-adds copies through this.appendChild, so the
   * copy's root element is recorded the same way.
   */
  public XMLNode copy() {
    XMLDocument result = new XMLDocument();
    result.assign(this);
    return result;
  }

  public void appendChild(XMLNode child) {
    if (child instanceof XMLElement) {
      if (this.documentElement != null) {
        throw new IllegalArgumentException("XMLDocument can only have one documentElement!");
      }
      this.documentElement = (XMLElement) child;
      super.appendChild(child);
    } else {
      super.appendChild(child);
    }
  }

  /**
   * Clearing the root before parsing lets the parser's first element pass the one-root check in
   * appendChild.
   */
  public void setAsXML(String source) {
    this.documentElement = null;
    super.setAsXML(source);
  }

  public void setAsXMLInputStream(InputStream source) {
    this.documentElement = null;
    super.setAsXMLInputStream(source);
  }

  public void importElement(XMLElement importedNode) {
    if (importedNode != null) {
      this.appendChild(importedNode.copy());
    }
  }

  public void setAsBinaryXML(byte[] source) {
    this.documentElement = null;
    super.setAsBinaryXML(source);
  }

  public void setAsBinaryInputStream(InputStream source) {
    this.documentElement = null;
    super.setAsBinaryInputStream(source);
  }
}
