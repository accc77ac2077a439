/*
 * A character-data leaf for an XML comment: transfer sends its whole text as one comment token,
 * and copy duplicates the text through assign(XMLComment).
 */
package nl.torvilio.xml;

import android.util.Log;

import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;

public class XMLComment extends XMLCharacterData {
  public XMLComment() {

  }

  public XMLComment(String data) {
    super(data);
  }

  public void transfer(MLTokenSink ts) {
    ts.put(MLTokenType.ML_COMMENT, this.data);
  }

  public void debug() {
    Log.d("XML", "XMLComment: " + this.data);
  }

  public XMLNode copy() {
    XMLComment result = new XMLComment();
    result.assign(this);
    return result;
  }

  public void assign(XMLComment source) {
    this.data = source.data;
  }
}
