/*
 * Describes one selectable issue: its ID, description, root ID, optional feed ID and language, and
 * whether it is the selected issue. readFrom and writeTo use the same element names (ID,
 * description, rootID, language, feedID, selected), so an issue written out can be read back.
 */
package nl.valvovo.core;

import nl.torvilio.xml.XMLElement;

public class IBoxIssue {
	
	public int id;
	public String desc;
	public int rootId;
	public int feedId;
	public IBoxLanguage language;
	public boolean selected = false;
	
	public IBoxIssue() {}
	
	/**
	 * A null element leaves every field at its default value.
	 */
	void readFrom(XMLElement xmlElement) {
		
		if (xmlElement != null) {
			
			this.id = Integer.parseInt(xmlElement.getElementText("ID"));
			this.desc = xmlElement.getElementText("description");
			this.rootId = Integer.parseInt(xmlElement.getElementText("rootID"));
			
			XMLElement languageElement = xmlElement.findElement("language");
			
			// The language stays null when the element has no language child.
			if (languageElement != null) {
				
				this.language = new IBoxLanguage();
				this.language.readFrom(languageElement);
			}
			
			String feedIdText = xmlElement.getElementText("feedID");
			
			// A missing or empty feedID leaves feedId at 0 instead of failing to parse.
			if (feedIdText != null && feedIdText.length() > 0) {
				
				this.feedId = Integer.parseInt(xmlElement.getElementText("feedID"));
			}
			
			// Only the exact text "1" marks the issue as selected.
			this.selected = xmlElement.getElementText("selected").equals("1");
		}
	}
	
	/**
	 * Builds a new issue element, attaches it to the given parent when there is one, and returns
	 * it either way.
	 */
	XMLElement writeTo(XMLElement xmlElement) {
		
		XMLElement element = new XMLElement("issue");
		
		element.setElementText("ID", Integer.toString(this.id));
		element.setElementText("description", this.desc);
		element.setElementText("rootID", Integer.toString(this.rootId));
		
		if (this.language != null) {
			
			this.language.writeTo(element);
		}
		
		// feedID is always written, so an issue read without a feed ID is written back with "0".
		element.setElementText("feedID", Integer.toString(this.feedId));
		
		// selected is written only when it is true; a false value leaves the element out.
		if (this.selected) {
			
			element.setElementText("selected", "1");
		}
		
		if (xmlElement != null) {
			
			xmlElement.appendChild(element);
		}
		
		return element;
	}
	
}
