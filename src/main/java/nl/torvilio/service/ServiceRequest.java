/*
 * Holds the parts of one POST: session, method header value, content type and body text.
 */
package nl.torvilio.service;

import nl.torvilio.xml.XMLDocument;

public class ServiceRequest {
    public String session;
    public String method;
    public String contenttype;
    public String content;

    public void setXML(XMLDocument doc) {
        // The same exact string that ServiceResponse.isXML compares against; for a null document
        // the body is empty.
        contenttype = "text/xml; charset=utf-8";
        if (doc != null) {
            content = doc.getAsXML();
        } else {
            content = "";
        }
    }
}
