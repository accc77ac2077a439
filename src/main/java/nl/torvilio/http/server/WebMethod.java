/*
 * Lists six HTTP methods; lookup matches a name case-insensitively and returns null for unknown or
 * null input.
 */
package nl.torvilio.http.server;

// HTTP request methods
public enum WebMethod {
	GET, PUT, POST, DELETE, HEAD, OPTIONS;

	static WebMethod lookup(String method) {
		for (WebMethod m : values()) {
			if (m.toString().equalsIgnoreCase(method)) {
				return m;
            }
		}
		return null;
	}
}
