/*
 * Holds one reply's status, session header, content type and body stream. getXML parses the stream
 * only when the content type is exactly the UTF-8 XML string ServiceRequest sends, and returns
 * null otherwise.
 */
package nl.torvilio.service;

import java.io.InputStream;

import nl.torvilio.utils.StrUtils;
import nl.torvilio.xml.XMLDocument;

public class ServiceResponse {
    public String session;
    public int status;
    public String contenttype;
    public InputStream stream;

    public boolean isText() {
        return StrUtils.before("/", contenttype).equals("text");
    }

    public boolean isXML() {
        // An exact comparison, so "text/xml;charset=utf-8" without the space, or "text/xml" alone,
        // gives false.
        return contenttype.equals("text/xml; charset=utf-8");
    }

    public XMLDocument getXML() {
        if (isXML()) {
            XMLDocument doc = new XMLDocument();
            doc.setAsXMLInputStream(stream);
            return doc;
        } else {
            return null;
        }
    }
}
