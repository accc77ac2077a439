/*
 * Rewrites an XML tree in place by resolving value-of markers. A value-of element is replaced by a
 * text node holding its evaluated select expression, or removed when that yields null. An element
 * with a value-of attribute of the form name=expression gets that attribute set, and the marker
 * attribute is then removed. processValueOf recurses into each element child.
 */
package nl.valvovo.core;

import nl.torvilio.utils.StrUtils;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;
import nl.torvilio.xml.XMLText;

public class IBoxProcessor {
	
	public static String valueOf(String expr)
	{
		IBoxApp.Instance();
		Integer d;
		if (expr.startsWith("distance(")){
			d = Integer.parseInt(StrUtils.before(")", StrUtils.after("distance(", expr)));
		}else if (expr.startsWith("fdistance")){
			d = Integer.parseInt(StrUtils.before(")", StrUtils.after("fdistance(", expr)));
		}
		
		return null;
	}
	
	public static void processValueOf(XMLElement elmParent)
	{
		for(XMLNode n=elmParent.firstChild(); n!=null; ){
			// The next sibling is read before the current node may be replaced or removed, so the
			// walk continues along the original siblings.
			XMLNode nNext = n.nextSibling();
			if (n instanceof XMLElement){
				XMLElement elm = (XMLElement)n;
				if (elm.name().equals("value-of")){
					String value = valueOf(elm.getAttribute("select"));
					if (value!=null)
						elm.replaceSelf(new XMLText(value));
					else
						elm.removeSelf();
				}else if (elm.hasAttribute("value-of")){
					String pattern = elm.getAttribute("value-of");
					String name = StrUtils.before("=", pattern);
					String value = valueOf(StrUtils.after("=", pattern));
					if (value!=null)
						elm.setAttribute(name, value);
					elm.removeAttribute("value-of");
				}
				processValueOf(elm);
			}
			
			n = nNext;
		}
	}
}
