/*
 * Writes markup like XMLWriter, except that a tag ended with ML_CLOSEEMPTY is written in HTML
 * form: void elements such as br get a plain ">", and any other element gets an explicit end tag,
 * so <div/> comes out as <div></div>.
 */
package nl.torvilio.ml;

public class HTMLWriter extends XMLWriter {

	public HTMLWriter() {
		super();
	}
	
	/**
	 * The name is upper-cased first, so "br", "Br" and "BR" all match.
	 */
	public static Boolean isEmptyElement(String name) {
		String iname = name.toUpperCase();
	
		if(iname.equals("BR"))      return true;
		if(iname.equals("AREA"))    return true;
		if(iname.equals("LINK"))    return true;
		if(iname.equals("IMG"))     return true;
		if(iname.equals("PARAM"))   return true;
		if(iname.equals("HR"))      return true;
		if(iname.equals("INPUT"))   return true;
		if(iname.equals("COL"))     return true;
		if(iname.equals("BASE"))    return true;
		if(iname.equals("META"))    return true;
		if(iname.equals("SOURCE"))  return true;
		if(iname.equals("WBR"))     return true;
		if(iname.equals("EMBED"))   return true;
		if(iname.equals("TRACK"))   return true;
		
		return false;
	}

	@Override
	public void put(MLTokenType type, String data) {
		switch(type) {
		// Here data must be the element name, because it is copied into the end tag; the base
		// class ignores data for this token.
		case ML_CLOSEEMPTY:
			builder.append(">");
			if(!isEmptyElement(data)) {
				builder.append("</");
				builder.append(data);
				builder.append(">");
			}
			break;
		default:
			super.put(type, data);
		}
	}
}
