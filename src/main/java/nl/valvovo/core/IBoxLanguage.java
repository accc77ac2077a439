/*
 * Holds a language's numeric ID, code and caption and copies them to and from a language XML
 * element.
 */
package nl.valvovo.core;

import nl.torvilio.xml.XMLElement;

public class IBoxLanguage {
	
	public int id;
	public String code;
	public String caption;
	
	/**
	 * Unlike IBoxIssue.readFrom, there is no null check: the element must be non-null and its ID
	 * text must be an integer.
	 */
	public void readFrom(XMLElement xmlElement) {
		
		this.id = Integer.parseInt(xmlElement.getElementText("ID"));
		this.code = xmlElement.getElementText("code");
		this.caption = xmlElement.getElementText("caption");
	}
	
	public XMLElement writeTo(XMLElement xmlElement) {
		
		XMLElement element = new XMLElement("language");
		
		element.setElementText("ID", Integer.toString(this.id));
		element.setElementText("code", this.code);
		element.setElementText("caption", this.caption);
		
		// A null parent only skips attaching; the new element is still returned.
		if (xmlElement != null) {
			
			xmlElement.appendChild(element);
		}
		
		return element;
	}
}
