/*
 * Holds the roots parsed from a status element and writes them back. Lookups return the first root
 * or issue that matches.
 */
package nl.valvovo.core;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxStatus {
	
	public List<IBoxRoot> roots;
	
	IBoxStatus()
	{
		roots = new ArrayList<IBoxRoot>();
	}
	
	/**
	 * Only direct root children are read, and anything else is skipped. A null element leaves the
	 * list empty.
	 */
	void readFrom(XMLElement elmParent)
	{
		this.roots.clear();
		if (elmParent != null){
			XMLNode n = elmParent.firstChild();
			while(n != null){
				if (n instanceof XMLElement){
					XMLElement elm = (XMLElement)n;
					if (elm.name().equals("root")){
						IBoxRoot root = new IBoxRoot(); 
						root.readFrom(elm);
						this.roots.add(root);
					}
				}
				n = n.nextSibling();
			}
		}
	}
	
	XMLElement writeTo(XMLElement elmParent)
	{
		XMLElement elm = new XMLElement("status");
		for(IBoxRoot root : this.roots){
			root.writeTo(elm);
		}
		if (elmParent!=null)
			elmParent.appendChild(elm);
		return elm;
	}
	
	public IBoxRoot rootById(int id)
	{
		for(IBoxRoot root : this.roots){
			if (root.id == id)
				return root;
		}
		return null;
	}
	
	/**
	 * Returns null when either the root or its issue for that language is missing.
	 */
	public IBoxIssue issueBy(int rootId, int languageId)
	{
		IBoxRoot root = rootById(rootId);
		if (root != null)
			return root.issueByLanguageId(languageId);
		return null;
	}
}
