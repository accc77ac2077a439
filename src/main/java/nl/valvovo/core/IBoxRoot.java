/*
 * Models one root with its id, title and issues, read from and written back to a root XML element.
 */
package nl.valvovo.core;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxRoot {
	
	public int id;
	public String title;
	public List<IBoxIssue> issues;
	
	IBoxRoot()
	{
		issues = new ArrayList<IBoxIssue>();
	}

	/**
	 * Issues are cleared first, so a null element leaves an empty list with id and title
	 * unchanged. ID must be numeric or parseInt throws.
	 */
	void readFrom(XMLElement elmParent){
		this.issues.clear();
		if (elmParent != null){
			this.id = Integer.parseInt(elmParent.getElementText("ID"));
			this.title = elmParent.getElementText("title");
			XMLElement elm = elmParent.findElement("issues");
			if (elm != null){
				XMLNode n = elm.firstChild();
				while(n != null){
					if (n instanceof XMLElement){
						XMLElement elm2 = (XMLElement)n;
						if (elm2.name().equals("issue")){
							IBoxIssue iss = new IBoxIssue();
							iss.readFrom(elm2);
							this.issues.add(iss);
						}
					}
					n = n.nextSibling();
				}
			}
		}
	}
	
	/**
	 * Builds a root element with ID, title and an issues container, appends it to the parent when
	 * one is given, and returns it either way.
	 */
	XMLElement writeTo(XMLElement elmParent){
		XMLElement elm = new XMLElement("root");
		elm.setElementText("ID", Integer.toString(this.id));
		elm.setElementText("title", this.title);
		
		XMLElement ielm = new XMLElement("issues");
		elm.appendChild(ielm);
		
		for(IBoxIssue iss : this.issues){
			iss.writeTo(ielm);
		}
		
		if (elmParent!=null)
			elmParent.appendChild(elm);
		return elm;
	}
	
	IBoxIssue issueById(int id)
	{
		for(IBoxIssue issue : this.issues){
			if (issue.id == id)
				return issue;
		}
		return null;
	}
	
	/**
	 * Returns the first issue with that language id, skipping issues without a language.
	 */
	IBoxIssue issueByLanguageId(int id)
	{
		for(IBoxIssue issue : this.issues){
			if (issue.language!=null && issue.language.id == id)
				return issue;
		}
		return null;
	}
	
}
