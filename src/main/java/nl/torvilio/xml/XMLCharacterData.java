/*
 * A leaf node holding a text string, serving as the base of the text, comment and CDATA nodes.
 * Adding a child always throws. It does not override transfer, so a plain instance inherits
 * XMLNode's empty transfer and writes nothing.
 */
package nl.torvilio.xml;

import android.util.Log;

public class XMLCharacterData extends XMLNode {
  protected String data;

  public XMLCharacterData() {
  }

  public XMLCharacterData(String data) {
    this.data = data;
  }

  public void appendChild(XMLNode child) {
    throw new IllegalArgumentException("XMLCharacterData cannot have children!");
  }

  public void debug() {
    Log.d("XML", "XMLCharacterData: " + this.data);
  }

  public XMLNode copy() {
    XMLCharacterData result = new XMLCharacterData();
    result.assign(this);
    return result;
  }

  public void assign(XMLCharacterData source) {
    this.data = source.data;
  }

  public String data() {
    return data;
  }
  
  public void setData(String data) {
    this.data = data;
  }
}
