/*
 * Keeps an ordered list of resources filled from resource elements and compares it with the cache.
 * updateList picks the entries that still need fetching.
 */
package nl.valvovo.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxResourceList {
	
	private List<IBoxResource> items;
	
	public IBoxResourceList(){
		items = new ArrayList<IBoxResource>();
	}
	
	public void add(IBoxResource resource){
		items.add(resource);
	}
	
	public void clear(){
		items.clear();
	}
	
	public IBoxResource byID(int id){
		for(IBoxResource o : items){
			if(o.getId() == id)
				return o;
		}
		return null;
	}
	
	/**
	 * Compares against the derived cache name, so a resource whose filename fell back to its id is
	 * found by that id's string.
	 */
	public IBoxResource byFilename(String filename){
		for(IBoxResource o : items){
			if(o.getFilename().equals(filename))
				return o;
		}
		return null;
	}
	
	/**
	 * Appends to the current items without clearing them first, and skips children that are not
	 * resource elements.
	 */
	public void setFromElement(XMLElement elmParent){
		XMLNode n = elmParent.firstChild();
		while(n!=null){
			if (n instanceof XMLElement) {
				XMLElement elm = (XMLElement) n;
				if (elm.name().equals("resource")) {
					IBoxResource ib = new IBoxResource();
					ib.readFrom(elm);
					add(ib);
				}
			}
			n = n.nextSibling();
		}
	}
	
	public long totalSize(){
		long size = 0;
		for(IBoxResource o : items){
			size += o.getSize();
		}
		return size;
	}
	
	public IBoxResourceList updateList(){
		IBoxCache cache = IBoxApp.Instance().cache();
		IBoxResourceList update = new IBoxResourceList();
		
		for(IBoxResource o : items){
			File file = cache.file(o.getFilename());
			// A file counts as stale when its length differs from the declared size, for example
			// 1024 bytes on disk for a size of 2048.
			if(!file.exists() || file.length() != o.getSize())
				update.add(o);
		}
		
		return update;
	}
	
	public int size(){
		return items.size();
	}
	
	public IBoxResource getItem(int i){
		return items.get(i);
	}

}
