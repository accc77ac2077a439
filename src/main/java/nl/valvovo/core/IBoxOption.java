/*
 * Holds one name/value pair read from an element's name and value children.
 */
package nl.valvovo.core;

import nl.torvilio.xml.XMLElement;

public class IBoxOption {
	public String name;
	public String value;
	
	void readFrom(XMLElement e) {
		if (e != null) {
			this.name = e.getElementText("name");
			this.value = e.getElementText("value");
		}
	}
}
