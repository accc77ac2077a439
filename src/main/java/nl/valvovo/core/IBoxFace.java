/*
 * Reads one face definition from an XML element: its ID, display name, class name, xib, visibility
 * flag and a list of name/value options. IBoxIndex builds these while reading its faces list, and
 * IBoxFragmentFactory uses getClassName to choose which fragment shows a node.
 */
package nl.valvovo.core;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxFace {
	
	private int id;
	private String name;
	public String className;
	private String xib;
	private List<IBoxOption> options = new ArrayList<>();
	private boolean visible;
	
	public IBoxFace() {}
	
	public void readFrom(XMLElement xmlElement) {
		
		if (xmlElement != null) {
			
			// Throws NumberFormatException when the ID text is not an integer.
			this.id = Integer.parseInt(xmlElement.getElementText("ID"));
			this.name = xmlElement.getElementText("name");
			this.className = xmlElement.getElementText("class");
			this.xib = xmlElement.getElementText("xib");
			// Only the exact text "1" counts as visible; "true" or "0" both give false.
			this.visible = xmlElement.getElementText("visible").equals("1");
			
			XMLElement optionsElement = xmlElement.findElement("options");
			
			if (optionsElement != null) {
				
				XMLNode node = optionsElement.firstChild();
				
				// Walks the children in order, skipping text and other non-element nodes and any
				// element not named option.
				while (node != null) {
					
					if (node instanceof XMLElement) {
						
						XMLElement childElement = (XMLElement) node;
						
						if (childElement.name().equals("option")) {
							
							IBoxOption option = new IBoxOption();
							
							option.readFrom(childElement);
							// Options keep the order in which they appear in the XML.
							options.add(option);
						}
					}
					
					node = node.nextSibling();
				}
			}
			
		}
	}
	
	/**
	 * Linear search that returns the value of the first option with this name, so for duplicate
	 * names the earlier one wins; returns null when no option matches.
	 */
	public String optionByName(String name) {
		
		for (IBoxOption option : options) {
			
			if (option.name.equals(name))
				
				return option.value;
		}
		
		return null;
	}
	
	public String getClassName() {
		
		return this.className;
	}
	
	public String getXib() {
		
		return this.xib;
	}
	
	public boolean isVisible() {
		
		return this.visible;
	}
	
	public int getId() {
		
		return this.id;
	}
	
	public String getName() {
		
		return this.name;
	}
	
}
