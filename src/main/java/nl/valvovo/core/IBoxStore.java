/*
 * Keeps the locally stored issues. load replaces the list from store.xml in the cache, save writes
 * it back as the same store element, and update and select change it in between. readFrom and
 * writeTo are private and reached only through load and save.
 */
package nl.valvovo.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxStore {
	
	private List<IBoxIssue> issues;

	IBoxStore()
	{
		this.issues = new ArrayList<IBoxIssue>();
	}
	
	IBoxIssue selected()
	{
		for(IBoxIssue issue : this.issues){
			if (issue.selected)
				return issue;
		}
		return null;
	}
	
	private void readFrom(XMLElement elmParent){
		this.issues.clear();
		if (elmParent != null){
			XMLNode n = elmParent.firstChild();
			while(n != null){
				if (n instanceof XMLElement){
					XMLElement elm = (XMLElement)n;
					if (elm.name().equals("issue")){
						IBoxIssue issue = new IBoxIssue(); 
						issue.readFrom(elm);
						this.issues.add(issue);
					}
				}
				n = n.nextSibling();
			}
		}
	}
	
	private XMLElement writeTo(XMLElement elmParent)
	{
		XMLElement elm = new XMLElement("store");
		for(IBoxIssue issue : this.issues){
			issue.writeTo(elm);
		}
		if (elmParent!=null)
			elmParent.appendChild(elm);
		return elm;
	}
	
	public IBoxIssue byId(int id)
	{
		for(IBoxIssue issue : this.issues){
			if (issue.id == id)
				return issue;
		}
		return null;
	}

	public IBoxIssue by(int rootId, int languageId)
	{
		for(IBoxIssue issue : this.issues){
			if (issue.rootId == rootId && issue.language.id == languageId)
				return issue;
		}
		return null;
	}
		
	/**
	 * Sets the flag on every issue with the selected id and clears it on all others, so selected()
	 * then finds that issue.
	 */
	public void select(IBoxIssue sel)
	{
		for(IBoxIssue issue : this.issues){
			issue.selected = issue.id == sel.id;
		}
	}
	
	/**
	 * Replaces the issue with the same root and language id in place, keeping its position, and
	 * otherwise appends. For example, updating root 3 language 1 twice leaves one entry.
	 */
	public void update(IBoxIssue update)
	{
		int i = 0;
		for(IBoxIssue issue : this.issues){
			if (issue.rootId == update.rootId && issue.language.id == update.language.id){
				this.issues.set(i, update);
				return;
			}
			i++;
		}
		issues.add(update);
	}

	public void cleanup(boolean markForDeletion)
	{
	}
	
	void load(IBoxCache cache)
	{
		// Without store.xml, or when the document root is not named store, the current issues are
		// kept. An IOException while reading or closing is ignored.
		if (cache.fileExist("store.xml")){
			try {
				FileInputStream is = cache.loadStreamFromFile("store.xml");
				try
				{
					XMLDocument doc = new XMLDocument();
					doc.setAsXMLInputStream(is);
					if (doc.documentElement()!=null && doc.documentElement().name().equals("store"))
						this.readFrom(doc.documentElement());
				}
				finally
				{
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	public void save(IBoxCache cache)
	{
		XMLDocument doc = new XMLDocument();
		doc.appendChild(this.writeTo(null));
		try {
			cache.saveStringToFile(doc.getAsXML(), "store.xml");
		} catch (IOException e) {
		}
	}
	
}
