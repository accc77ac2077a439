/*
 * Holds one resource's metadata, read from the attributes of a resource element, and derives the
 * name under which the resource is stored in the cache.
 */
package nl.valvovo.core;

import java.io.File;

import nl.torvilio.xml.XMLElement;

public class IBoxResource {

	private int id;
	private int crc;
	private long size;
	private int scale;
	private String mode;
	private String filename;
	private String title;
	private String contentType;
	
	/**
	 * ID, crc, size and scale must parse as numbers, or parseInt or parseLong throws
	 * NumberFormatException.
	 */
	public void readFrom(XMLElement elm){
		id = Integer.parseInt(elm.getAttribute("ID"));
		crc = Integer.parseInt(elm.getAttribute("crc"));
		size = Long.parseLong(elm.getAttribute("size"));
		scale = Integer.parseInt(elm.getAttribute("scale"));
		mode = elm.getAttribute("mode");
		filename = elm.getAttribute("filename");
		title = elm.getAttribute("title");
		contentType = elm.getAttribute("type");
	}

	public int getId() {
		return id;
	}

	public int getCrc() {
		return crc;
	}

	public long getSize() {
		return size;
	}
	
	/**
	 * Falls back to the decimal id when the filename is null, empty or leaves the base. For id 42,
	 * "img/a.png" is kept, but "../a.png", "img/../a.png" and "/a.png" all give "42".
	 */
	public String getFilename() {
		if(filename != null && !filename.equals("") && isRelativeWithinBase(filename)) 
			return filename;
		else 
			return Integer.toString(id);
	}

	private static boolean isRelativeWithinBase(String name) {
		if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\"))
			return false;
		for (String part : name.split("[/\\\\]")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	public String getTitle() {
		return title;
	}

	public int getScale() {
		return scale;
	}

	public String getMode() {
		return mode;
	}

	public String getContentType() {
		return contentType;
	}
}
