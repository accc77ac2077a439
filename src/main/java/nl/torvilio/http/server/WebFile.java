/*
 * A mutable holder pairing a content type with a file name; both fields start null.
 */
package nl.torvilio.http.server;

public class WebFile {
	public String contenttype;
	public String filename;
}
