/*
 * Holds one attribute as a name, a value and an emptiness flag; copy() builds a fresh instance and
 * fills it through assign().
 */
package nl.torvilio.xml;

public class XMLAttribute {
  /**
   * Stays null until setIsEmpty or setValue runs; setValue always resets it to false.
   */
  private Boolean empty;
  private String value;
  private String name;

  public XMLAttribute() {
  }

  public XMLAttribute(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  public Boolean isEmpty() {
    return empty;
  }

  public void setIsEmpty(Boolean isEmpty) {
    this.empty = isEmpty;
  }

  public String value() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    this.empty = false;
  }

  public void assign(XMLAttribute source) {
    this.name = source.name;
    this.value = source.value;
    this.empty = source.empty;
  }

  public XMLAttribute copy() {
    XMLAttribute result = new XMLAttribute();
    result.assign(this);
    return result;
  }
}
