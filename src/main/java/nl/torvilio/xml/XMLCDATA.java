/*
 * A character-data leaf that serializes as a CDATA section: transfer emits a start marker, the
 * text and an end marker, and both markers carry empty strings.
 */
package nl.torvilio.xml;

import android.util.Log;

import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;

public class XMLCDATA extends XMLCharacterData {
  public XMLCDATA() {

  }

  public XMLCDATA(String data) {
    super(data);
  }

  public void transfer(MLTokenSink ts) {
    ts.put(MLTokenType.ML_CDATA_START, "");
    ts.put(MLTokenType.ML_CDATA, this.data);
    ts.put(MLTokenType.ML_CDATA_END, "");
  }

  public void debug() {
    Log.d("XML", "XMLCDATA: " + this.data);
  }

  /**
   * Because result is typed XMLCDATA, the assign(XMLCDATA) overload is the one chosen here.
   */
  public XMLNode copy() {
    XMLCDATA result = new XMLCDATA();
    result.assign(this);
    return result;
  }

  public void assign(XMLCDATA source) {
    this.data = source.data;
  }
}
