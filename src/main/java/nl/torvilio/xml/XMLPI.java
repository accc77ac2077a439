/*
 * A leaf node for a processing instruction, holding a target and its data string. transfer writes
 * a PI token with the target followed by a PIDATA token with the data, and appendChild always
 * throws.
 */
package nl.torvilio.xml;

import android.util.Log;

import nl.torvilio.ml.MLTokenSink;
import nl.torvilio.ml.MLTokenType;

public class XMLPI extends XMLNode {
  private String data;
  private String target;

  /**
   * This form leaves target null until assign copies one in.
   */
  public XMLPI() {

  }

  public XMLPI(String target) {
    this.target = target;
  }

  public void appendChild(XMLNode child) {
    throw new IllegalArgumentException("XMLPI cannot have children!");
  }

  public void transfer(MLTokenSink ts) {
    ts.put(MLTokenType.ML_PI, this.target);
    ts.put(MLTokenType.ML_PIDATA, this.data);
  }

  public void debug() {
    Log.d("XML", "XMLPI: " + this.target + " " + this.data);
  }

  public XMLNode copy() {
    XMLPI result = new XMLPI();
    result.assign(this);
    return result;
  }

  public void assign(XMLPI source) {
    this.target = source.target;
    this.data = source.data;
  }

  public String target() {
    return target;
  }
  
  public String data() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }
}
