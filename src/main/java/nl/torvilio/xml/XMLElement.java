/*
 * A named element node with an attribute list and a chain of children inherited from XMLNode. It
 * serializes itself as a token stream into any MLTokenSink; the inner and outer XML and HTML
 * getters feed that stream into an XMLWriter or an HTMLWriter. Child lookups look only at direct
 * children. findElement handles slash-separated paths by recursing segment by segment, and getText
 * collects the direct text children.
 */
package nl.torvilio.xml;

import android.util.Log;

import nl.torvilio.ml.HTMLWriter;
import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;
import nl.torvilio.ml.XMLWriter;
import nl.torvilio.utils.StrUtils;

public class XMLElement extends XMLNode {
  private XMLAttributeList attributes;
  private String name;

  public XMLElement() {
    super();
    this.attributes = new XMLAttributeList();
  }

  public XMLElement(String source) {
    super();
    this.name = source;
    this.attributes = new XMLAttributeList();
  }

  /**
   * Emits the start token and each attribute name/value pair. With children it then emits a close
   * token, each child in order and an end token; with none, a single empty-close token. For
   * example, <a x="1"/> gives ML_START a, ML_ATTRNAME x, ML_ATTRVALUE 1, ML_CLOSEEMPTY a.
   */
  public void transfer(MLTokenSink ts) {
    ts.put(MLTokenType.ML_START, this.name);
    for (int i = 0; i < this.attributes.size(); i++) {
      XMLAttribute attribute = this.attributes.get(i);
      ts.put(MLTokenType.ML_ATTRNAME, attribute.name());
      ts.put(MLTokenType.ML_ATTRVALUE, attribute.value());
    }
    if (this.hasChildren()) {
      ts.put(MLTokenType.ML_CLOSE, this.name);
      XMLNode child = this.firstChild();
      while (child != null) {
        child.transfer(ts);
        child = child.nextSibling();
      }
      ts.put(MLTokenType.ML_END, this.name);
    } else {
      ts.put(MLTokenType.ML_CLOSEEMPTY, this.name);
    }
  }

  public void debug() {
    Log.d("XML", "XMLElement: " + this.name);
    XMLNode child = this.firstChild();
    while (child != null) {
      child.debug();
      child = child.nextSibling();
    }
  }

  public XMLNode copy() {
    XMLElement result = new XMLElement();
    result.assign(this);
    return result;
  }

  /**
   * Attributes are replaced by copies, but the copied children are appended after any children
   * this element already has.
   */
  public void assign(XMLElement source) {
    this.name = source.name;
    this.attributes.assign(source.attributes);
    XMLNode child = source.firstChild();
    while (child != null) {
      this.appendChild(child.copy());
      child = child.nextSibling();
    }
  }

  public String name() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public XMLAttributeList getAttributes() {
    return this.attributes;
  }

  public Boolean hasAttribute(String name) {
    return this.attributes.byName(name) != null;
  }

  /**
   * Returns an empty string both for a missing attribute and for one whose value is empty.
   */
  public String getAttribute(String name) {
    XMLAttribute attr = this.attributes.byName(name);
    if (attr != null) {
      return attr.value();
    } else {
      return "";
    }
  }

  /**
   * Updates the first attribute with that name in place or appends a new one, so attribute order
   * follows first insertion.
   */
  public void setAttribute(String name, String value) {
    XMLAttribute attr = this.attributes.byName(name);
    if (attr == null) {
      attr = this.attributes.add(name);
    }
    attr.setValue(value);
  }

  public void removeAttribute(String name) {
    this.attributes.remove(name);
  }

  public void clear() {
    this.setFirstChild(null);
  }

  public XMLElement firstChildElement() {
    XMLElement result = null;
    XMLNode node = this.firstChild();
    while (node != null && result == null) {
      if (node instanceof XMLElement) {
        result = (XMLElement) node;
      }
      node = node.nextSibling();
    }
    return result;
  }

  /**
   * Splits off the first path segment with StrUtils, takes the first direct child element with
   * that name and recurses on the rest. With "a/b", only the first "a" child is searched for "b",
   * and any missing segment yields null.
   */
  public XMLElement findElement(String path) {
    String name = StrUtils.before("/", path);
    XMLElement result = null;
    XMLNode node = this.firstChild();
    while (node != null && result == null) {
      if (node instanceof XMLElement) {
        XMLElement el = (XMLElement) node;
        if (el.name.equals(name)) {
          result = el;
        }
      }
      node = node.nextSibling();
    }
    path = StrUtils.after("/", path);
    if (path.length() > 0 && result != null) {
      return result.findElement(path);
    } else {
      return result;
    }
  }

  /**
   * Concatenates only direct XMLText children, so <a>x<b>y</b>z</a> gives "xz"; XMLCDATA children
   * are not XMLText and are skipped.
   */
  public String getText() {
    StringBuilder result = new StringBuilder();
    XMLNode node = this.firstChild();
    while (node != null) {
      if (node instanceof XMLText) {
        XMLText txt = (XMLText) node;
        result.append(txt.data());
      }
      node = node.nextSibling();
    }
    return result.toString();
  }

  /**
   * Replaces every existing child with one new text node.
   */
  public void setText(String data) {
    setFirstChild(new XMLText(data));
  }

  public String getElementText(String path) {
    XMLElement element = this.findElement(path);
    if (element != null) {
      return element.getText();
    } else {
      return "";
    }
  }

  /**
   * When no element matches and data is non-empty, a new direct child named by the whole path
   * string is appended; with null or empty data nothing happens.
   */
  public void setElementText(String path, String data) {
    XMLElement element = this.findElement(path);
    if (element != null) {
      element.setText(data);
    } else {
      if (data != null && data.length() > 0) {
        element = new XMLElement(path);
        element.setText(data);
        appendChild(element);
      }
    }
  }
  
  public String getInnerXML() {
    XMLWriter mlw = new XMLWriter();
    XMLNode child = firstChild();
    while (child != null) {
      child.transfer(mlw);
      child = child.nextSibling();
    }
    return mlw.toString();
  }

  public String getOuterXML() {
    XMLWriter mlw = new XMLWriter();
    this.transfer(mlw);
    return mlw.toString();
  }
  
  public String getInnerHTML() {
    HTMLWriter mlw = new HTMLWriter();
    XMLNode child = firstChild();
    while (child != null) {
      child.transfer(mlw);
      child = child.nextSibling();
    }
    return mlw.toString();
  }

  public String getOuterHTML() {
    HTMLWriter mlw = new HTMLWriter();
    this.transfer(mlw);
    return mlw.toString();
  }
  
  public void importElement(XMLElement importedElement) {
    appendChild(importedElement.copy());
  }
  
  public void importChildrenOfElement(XMLElement importedElement) {
    XMLNode child = importedElement.firstChild();
    while (child != null) {
      appendChild(child.copy());
      child = child.nextSibling();
    }
  }
}
