package nl.torvilio.service;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

/**
 * Carries an error name, text and optional numeric ID for service failures, built either from
 * given strings or by parsing an XML error body. The stream constructor registers SAX listeners
 * for the ID, exception and message children of an "error" root, and each listener fills its field
 * when that element's text ends.
 */
public class ServiceConnectionException extends Exception {
    private int id;
    private String name;
    private String text;

    public ServiceConnectionException(String value) {
        super(value);
        // With no name given, the simple class name is used.
        name = "ServiceConnectionException";
        text = value;
    }

    public ServiceConnectionException(String name, String value) {
        // For example name "java.net.ConnectException" and value "refused" give the message
        // "'java.net.ConnectException' : refused".
        super("'" + name + "' : " + value);
        this.name = name;
        text = value;
    }

    /**
     * No message is passed to the superclass here, so getMessage() is null; callers read getName
     * and getText instead.
     */
    public ServiceConnectionException(InputStream stream) {
        RootElement root = new RootElement("error");
        Element idElement = root.getChild("ID");
        Element exceptionElement = root.getChild("exception");
        Element messageElement = root.getChild("message");
        idElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                // Empty ID text leaves id at 0; non-numeric text throws inside the parse, which is
                // caught below and leaves any later fields unset.
                if (s.length() > 0)
                    id = Integer.parseInt(s);
            }
        });
        exceptionElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                name = s;
            }
        });
        messageElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                text = s;
            }
        });
        try {
            Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Parse errors are only printed; the fields keep whatever was read before the failure,
            // or null and 0 if nothing was read.
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getID() {
        return id;
    }
}
