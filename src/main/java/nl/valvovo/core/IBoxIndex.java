/*
 * Holds the parsed content index of a feed: its feed ID, the tree of nodes under a single root,
 * and flat lists of faces, resources and translations that can be looked up by ID or name.
 * readFrom fills everything from one XML element. The faces are read first, then the root node,
 * which receives this index, and finally the resources and translations.
 */
package nl.valvovo.core;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxIndex {
	
	private int feedId;
	private IBoxNode root;
	private List<IBoxFace> faces = new ArrayList<>();
	private List<IBoxResource> resources = new ArrayList<>();
	private List<IBoxTranslation> translations = new ArrayList<>();
	
	public IBoxIndex() {}
	
	/**
	 * Linear scan that returns the first face with this ID, or null when none matches.
	 */
	public IBoxFace faceById(int id) {
		
		for (IBoxFace face : faces) {
			
			if (face.getId() == id) {
				
				return face;
			}
		}
		
		return null;
	}
	
	public IBoxResource resourceById(int id) {
		
		for (IBoxResource resource : resources) {
			
			if (resource.getId() == id) {
				
				return resource;
			}
		}
		
		return null;
	}
	
	/**
	 * Name comparison is exact and case-sensitive; returns null when no translation has this name.
	 */
	public IBoxTranslation translationByName(String name) {
		
		for (IBoxTranslation translation : translations) {
			
			if (translation.getName().equals(name)) {
				
				return translation;
			}
		}
		
		return null;
	}
	
	/**
	 * The lists are never cleared, so calling this twice on the same index appends duplicate
	 * entries, and the lookups then return the copy read first.
	 */
	public void readFrom(XMLElement xmlElement) {
		
		if (xmlElement != null) {
			
			// The feed ID comes from an attribute rather than a child element, and a missing or
			// non-numeric value throws NumberFormatException.
			feedId = Integer.parseInt(xmlElement.getAttribute("feedID"));
			XMLElement facesElement = xmlElement.findElement("faces");
			
			if (facesElement != null) {
				
				XMLNode node = facesElement.firstChild();
				
				while (node != null) {
					
					if (node instanceof XMLElement) {
						
						XMLElement childElement = (XMLElement) node;
						
						if (childElement.name().equals("face")) {
							
							IBoxFace face = new IBoxFace();
							
							face.readFrom(childElement);
							faces.add(face);
						}
					}
					
					node = node.nextSibling();
				}
			}
			
			// At this point only the faces are loaded, so anything IBoxNode's constructor looks up
			// on this index sees the faces but not yet the resources or translations.
			XMLElement rootElement = xmlElement.findElement("n");
			
			if (rootElement != null) {
				
				root = new IBoxNode(rootElement, this);
			}
			
			XMLElement resourcesElement = xmlElement.findElement("resources");
			
			if (resourcesElement != null) {
				
				XMLNode node = resourcesElement.firstChild();
				
				while (node != null) {
					
					if (node instanceof XMLElement) {
						
						XMLElement childElement = (XMLElement) node;
						
						// Only children named resource are read; other elements and text nodes are
						// skipped.
						if (childElement.name().equals("resource")) {
							
							IBoxResource resource = new IBoxResource();
							
							resource.readFrom(childElement);
							resources.add(resource);
						}
					}
					
					node = node.nextSibling();
				}
			}
			
			XMLElement translationsElement = xmlElement.findElement("translations");
			
			if (translationsElement != null) {
				
				XMLNode node = translationsElement.firstChild();
				
				while (node != null) {
					
					if (node instanceof XMLElement) {
						
						XMLElement childElement = (XMLElement) node;
						
						// Translation entries use the element name item rather than translation.
						if (childElement.name().equals("item")) {
							
							IBoxTranslation translation = new IBoxTranslation();
							
							translation.readFrom(childElement);
							translations.add(translation);
						}
					}
					
					node = node.nextSibling();
				}
			}
		}
	}
	
	public int getFeedId() {
		
		return this.feedId;
	}
	
	public IBoxNode getRoot() {
		
		return this.root;
	}
	
}
