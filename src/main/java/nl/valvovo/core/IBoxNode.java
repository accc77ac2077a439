/*
 * Holds one node of a content tree built from the index XML, plus content fields filled in later
 * from the node's own XML. Children are held by strong links (firstChild, nextSibling), while the
 * parent and previous sibling are held by weak references. A node therefore does not keep its
 * parent alive, and the upward links can turn null once the parent is collected. The constructor
 * builds the structure and ids, readFrom fills title, text, css and the rest, and getTextFullHTML
 * turns text into an HTML document styled by the nearest css up the tree.
 */
package nl.valvovo.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxNode {
	private WeakReference<IBoxNode> parentNode;
	private IBoxNode	firstChild;
	private IBoxNode	nextSibling;
	private WeakReference<IBoxNode> prevSibling;
	private IBoxFace	face;

	private int id;
	private long size;

	public String 		title;
	public String 		subtitle;
	public String		file;
	public String		image;
	public String		video;
	public String		icon;
	public String		datasource;
	public String		link;
	public String		css; 
	public String		bgcolor;
	public XMLDocument	text;
	public XMLDocument	location;
	public XMLDocument	mapConfig;
	
	private IBoxLocation locationObj;
	
	private XMLElement	nodeE;
	
	/**
	 * Ids from r elements (resources) and x elements (links), in document order.
	 */
	List<Integer> resources = new ArrayList<Integer>();
	List<Integer> links = new ArrayList<Integer>();
	
	/**
	 * ID and size are required: a missing or non-numeric value throws NumberFormatException. n
	 * children are built recursively and appended in order, and elements with other names are
	 * ignored.
	 */
	public IBoxNode(XMLElement e, IBoxIndex i) {
		if (e != null) {
			this.id = Integer.parseInt(e.getAttribute("ID"));
			this.size = Long.parseLong(e.getAttribute("size"));
			if (e.hasAttribute("faceID")) {
				// faceID is resolved through the index, so i must be non-null when that attribute
				// is present.
				this.face = i.faceById(Integer.parseInt(e.getAttribute("faceID")));
			}
			for (XMLNode n = e.firstChild(); n != null; n = n.nextSibling()) {
				if (n instanceof XMLElement) {
					XMLElement o = (XMLElement)n;
					if (o.name().equals("n")) {
						appendChild(new IBoxNode(o, i));
					}
					else if (o.name().equals("r")) {
						this.resources.add(Integer.parseInt(o.getAttribute("ID")));
					}
					else if (o.name().equals("x")) {
						this.links.add(Integer.parseInt(o.getAttribute("ID")));
					}
				}
			}
		}
	}
	
	public IBoxNode parentNode() {
		return (parentNode != null ? parentNode.get() : null);
	}
	
	private void setParentNode(IBoxNode parentNode) {
		if (parentNode != null)
			this.parentNode = new WeakReference<IBoxNode>(parentNode);
		else
			this.parentNode = null;
	}

	public IBoxNode firstChild() {
		return this.firstChild;
	}

	/**
	 * Walks the whole sibling chain, so each append costs time in proportion to the number of
	 * children already there.
	 */
	public IBoxNode lastChild() {
		IBoxNode n = this.firstChild;
		if (n != null) {
			while (n.nextSibling() != null) {
				n = n.nextSibling();
			}
		}
		return n;
	}

	public IBoxNode nextSibling() {
		return this.nextSibling;
	}

	protected void setNextSibling(IBoxNode nextSibling) {
		this.nextSibling = nextSibling;
	}

	public IBoxNode prevSibling() {
		return (prevSibling != null ? prevSibling.get() : null);
	}
	
	private void setPrevSibling(IBoxNode prevSibling) {
		if (prevSibling != null)
			this.prevSibling = new WeakReference<IBoxNode>(prevSibling);
		else
			this.prevSibling = null;
	}
	
	public boolean hasChildren() {
		return (this.firstChild != null);
	}
	
	/**
	 * A node that still has a live parent is left where it is and nothing happens. The new child
	 * links to its parent and previous sibling weakly, while the old last child links forward to
	 * it strongly.
	 */
	public void appendChild(IBoxNode n) {
		if (n.parentNode() == null) {
			n.setParentNode(this);
			if (hasChildren()) {
				IBoxNode c = lastChild();
				n.setPrevSibling(c);
				c.setNextSibling(n);
			}
			else {
				this.firstChild = n;
			}
		}
	}

	/**
	 * Depth-first search, this node first and then each child subtree in order; returns the first
	 * match or null.
	 */
	public IBoxNode byId(int id) {
		if (this.id == id) {
			return this;
		}
		IBoxNode n = firstChild();
		while (n != null) {
			IBoxNode r = n.byId(id);
			if (r != null) {
				return r;
			}
			n = n.nextSibling();
		}
		return null;
	}

	/**
	 * Only the first-child link is dropped. The former children still point back here weakly, so
	 * while this node lives, appendChild on another node refuses them.
	 */
	public void clear() {
		this.firstChild = null;
	}
	
	/**
	 * Uses this node's css if it is non-null, even when empty, else the nearest ancestor's.
	 * Returns an empty string when no node up to the root has css or a parent has been collected.
	 */
	private String getActiveCSS() {
		if (css != null)
			return css;
		else {
			if (parentNode() != null)
				return parentNode().getActiveCSS();
			else
				return "";
		}
	}
	
	/**
	 * Expects a document as built by readFrom, whose root is the text element; that root's first
	 * child element decides the path taken. Returns null when xml or its root is null.
	 */
	public XMLDocument getTextFullHTML(XMLDocument xml) {
		if (xml != null) {
			XMLElement e = xml.documentElement();
			if (e != null) {
				XMLDocument x = new XMLDocument();
				XMLElement head = null;
				XMLElement body = null;
				e = e.firstChildElement();
				// An html first child is copied whole, with its own head and body; if it has no
				// head, no style is added.
				if (e != null && e.name().equals("html")) {
					x.appendChild(e.copy());
					e = x.documentElement();
					head = e.findElement("head");
					body = e.findElement("body");
				}
				else {
					XMLElement html = x.createElement("html");
					x.appendChild(html);
					head = x.createElement("head");
					html.appendChild(head);
					body = x.createElement("body");
					html.appendChild(body);
					// Every child of the root goes into a new body, e.g. <text><p>a</p></text>
					// becomes <html><head/><body><p>a</p></body></html> plus the styles.
					body.importChildrenOfElement(xml.documentElement());
				}
				if (head != null) {
					e = x.createElement("style");
					e.setAttribute("type", "text/css");
					e.setText(getActiveCSS());
					head.appendChild(e);
					// Example: bgcolor #ffffff adds a second style, body
					// {background-color:#ffffff;}, after the css style.
					if (bgcolor != null && bgcolor.length() > 0) {
						e = x.createElement("style");
						e.setAttribute("type", "text/css");
						e.setText(String.format("body {background-color:%s;}", bgcolor));
						head.appendChild(e);
					}
				}
				return x;
			}
		}
		return null;
	}

	/**
	 * Keeps e, then reads each known child element into its field; unknown names are skipped, and
	 * a repeated name overwrites the earlier value.
	 */
	public void readFrom(XMLElement e) {
		this.nodeE = e;
		if (e != null) {
			for (XMLNode o = e.firstChild(); o != null; o = o.nextSibling()) {
				if (o instanceof XMLElement) {
					XMLElement x = (XMLElement)o;
					String s = x.name();
					if (s.equals("title")) {
						this.title = x.getText();
					}
					else if (s.equals("subtitle")) {
						this.subtitle = x.getText();
					}
					else if (s.equals("image")) {
						this.image = x.getAttribute("src");
					}
					else if (s.equals("file")) {
						// src wins over href; with neither, the earlier value stays.
						if (x.hasAttribute("src"))
							this.file = x.getAttribute("src");
						else if (x.hasAttribute("href"))
							this.file = x.getAttribute("href");
					}
					else if (s.equals("video")) {
						if (x.hasAttribute("src"))
							this.video = x.getAttribute("src");
						else if (x.hasAttribute("href"))
							this.video = x.getAttribute("href");
					}
					else if (s.equals("icon")) {
						this.icon = x.getAttribute("src");
					}
					else if (s.equals("datasource")) {
						this.datasource = x.getAttribute("src");
					}
					else if (s.equals("text")) {
						// The copy becomes the root of a new document, so text's root is the text
						// element itself.
						this.text = new XMLDocument();
						this.text.appendChild(x.copy());
					}
					else if (s.equals("link")) {
						this.link = x.getText();
					}
					else if (s.equals("css")) {
						this.css = x.getText();
					}
					else if (s.equals("bgcolor")) {
						this.bgcolor = x.getText();
					}
					else if (s.equals("location")) {
						this.location = new XMLDocument();
						this.location.appendChild(x.copy());
					}
					else if (s.equals("map-config")) {
						this.mapConfig = new XMLDocument();
						this.mapConfig.appendChild(x.copy());
					}
				}
			}
		}
	}
	
	public IBoxLocation getLocationObj() {
		// Built once on first call; a later change to location does not reach the object already
		// built.
		if (locationObj == null && location != null) {
			locationObj = new IBoxLocation(location.documentElement());	
		}
		return locationObj;
	}
	
	public int getId() {
		return id;
	}
	
	public long getSize() {
		return size;
	}
	
	public IBoxFace getFace() {
		return face;
	}
	
}
