/*
 * A checked exception that pairs a message, and optionally a cause, with a WebStatus; the stream
 * reader raises BAD_REQUEST and INTERNAL_ERROR.
 */
package nl.torvilio.http.server;

public class WebException extends Exception {

	private final WebStatus status;
	
	public WebException(WebStatus status, String message) {
	    super(message);
	    this.status = status;
    }
	
	public WebException(WebStatus status, String message, Exception cause) {
		super(message, cause);
		this.status = status;
	}

	public WebStatus getStatus() {
        return this.status;
	}
}
