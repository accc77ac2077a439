package nl.valvovo.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of nodes. indexOf matches by id, not by identity.
 */
public class IBoxNodeList {
	protected List<IBoxNode> items;
	
	public IBoxNodeList() {
		items = new ArrayList<IBoxNode>();
	}
	
	/*
	 * Generates a NodeList with all children of node n.
	 * Only the top level children are included, no sub children.
	 */
	public IBoxNodeList(IBoxNode n) {
		this();
		n = n.firstChild();
		while (n != null) {
			items.add(n);
			n = n.nextSibling();
		}
	}
	
	public int size() {
		return items.size();
	}
	
	public IBoxNode getItem(int index) {
		return items.get(index);		
	}
	
	/**
	 * Returns the position of the first item with n's id, or -1.
	 */
	public int indexOf(IBoxNode n) {
		int index = 0;
		for (IBoxNode o : items) {
			if (o.getId() == n.getId()) {
				return index;
			}
			index++;
		}
		return -1;
	}
}
