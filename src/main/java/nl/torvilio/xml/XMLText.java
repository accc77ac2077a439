/*
 * A text leaf whose cdata flag, false by default, decides what transfer emits: a plain data token,
 * or a bare CDATA token without the start and end markers that XMLCDATA adds. assign and copy
 * carry the flag along with the text.
 */
package nl.torvilio.xml;

import android.util.Log;

import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;

public class XMLText extends XMLCharacterData {
  protected Boolean cdata = false;

  public XMLText() {
  }

  public XMLText(String data) {
    super(data);
  }

  public void transfer(MLTokenSink ts) {
    if (!cdata) {
      ts.put(MLTokenType.ML_DATA, this.data);
    } else {
      ts.put(MLTokenType.ML_CDATA, this.data);
    }
  }

  public void debug() {
    if (!cdata) {
      Log.d("XML", "XMLText: " + this.data);
    } else {
      Log.d("XML", "XMLText(cdata): " + this.data);
    }
  }

  public XMLNode copy() {
    XMLText result = new XMLText();
    result.assign(this);
    return result;
  }

  public void assign(XMLText source) {
    this.data = source.data;
    this.cdata = source.cdata;
  }
  
  public Boolean cdata() {
    return cdata;
  }

  public void setCdata(Boolean cdata) {
    this.cdata = cdata;
  }

}
