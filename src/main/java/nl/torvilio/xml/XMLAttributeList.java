/*
 * Keeps an element's attributes as an ordered list and finds them by a linear search on the name.
 * indexOf drives both byName and remove. add does not check for duplicate names, so when a name
 * appears twice, lookups and removals act only on its first occurrence.
 */
package nl.torvilio.xml;

import java.util.ArrayList;
import java.util.List;

public class XMLAttributeList {
  protected List<XMLAttribute> items = new ArrayList<XMLAttribute>();

  public int size() {
    return items.size();
  }

  public XMLAttribute get(int index) {
    return items.get(index);
  }

  public int indexOf(String name) {
    int result = 0;
    for (XMLAttribute item : items) {
      if (item.name().equals(name)) {
        return result;
      }
      result++;
    }
    return -1;
  }

  public void clear() {
    items.clear();
  }

  public XMLAttribute byName(String name) {
    int i = indexOf(name);
    if (i >= 0) {
      return get(i);
    }
    return null;
  }

  public XMLAttribute add(String name) {
    XMLAttribute result = new XMLAttribute(name);
    items.add(result);
    return result;
  }

  public void delete(int index) {
    items.remove(index);
  }

  public void remove(String name) {
    int i = indexOf(name);
    if (i >= 0) {
      items.remove(i);
    }
  }

  /**
   * Replaces the contents with fresh copies of the source's attributes, so later changes to
   * entries in either list leave the other untouched.
   */
  public void assign(XMLAttributeList source) {
    items.clear();
    for (XMLAttribute item : source.items) {
      items.add(item.copy());
    }
  }

  public XMLAttributeList copy() {
    XMLAttributeList result = new XMLAttributeList();
    result.assign(this);
    return result;
  }
}
