/*
 * Posts service requests over HTTP or HTTPS to one URL built from host, port and path, attaching
 * and refreshing a session token held by the authentication object. The HTTP client is made by
 * setActive(true) on the first send, so host, ssl, port and path must be set before that. post()
 * re-authenticates and retries once when a reply has status 401, and the authenticating flag keeps
 * a nested login from starting another re-login.
 */
package nl.torvilio.service;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nl.torvilio.xml.XMLDocument;

public class ServiceConnection {
    public String host;
    public boolean ssl;
    public String path;
    // -1 is the protocol's default port.
    public int port = -1;
    private boolean active;
    private boolean authenticating;
    public ServiceAuthentication authentication;
    private ServiceHttpClient http;
    private static final String AUTHENTICATION_UNSUPPORTED = "Authentication unsupported!";
    private static final String AUTHENTICATION_REQUIRED = "Authentication required!";

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean value) {
        // Nothing happens when the value is unchanged; if open fails on a malformed URL, active
        // stays false and the next send tries again.
        if (active != value) {
            if (value) {
                active = open();
            } else {
                active = !close();
            }
        }
    }

    private boolean open() {
        String protocol = ssl ? "https" : "http";
        try {
            URL url = new URL(protocol, host, port, path);
            http = new ServiceHttpClient(url);
            return true;
        } catch (MalformedURLException ignored) {
        }
        return false;
    }

    private boolean close() {
        http = null;
        return true;
    }

    public void login() throws ServiceConnectionException {
        if (authentication == null)
            throw new ServiceConnectionException(AUTHENTICATION_UNSUPPORTED);
        authentication.authenticate(this);
    }

    private ServiceResponse trySend(ServiceRequest request) throws ServiceConnectionException {
        // Opens the client on the first send or after setActive(false).
        setActive(true);
        if (authentication != null)
            request.session = authentication.session;
        ServiceResponse response = http.post(request);
        // A 204 reply comes back as null
        if (authentication != null && response != null)
            authentication.session = response.session;
        return response;
    }

    public ServiceResponse post(ServiceRequest request) throws ServiceConnectionException {
        ServiceResponse response = trySend(request);
        if ((response != null) && (response.status == HttpURLConnection.HTTP_UNAUTHORIZED)) {
            if (authentication == null)
                throw new ServiceConnectionException(AUTHENTICATION_UNSUPPORTED);
            // A 401 arrives here as a response rather than an exception because ServiceHttpClient
            // returns it. A 401 to the login request itself ends here too.
            if (authenticating)
                throw new ServiceConnectionException(AUTHENTICATION_REQUIRED);
            // While set, a 401 to any post made inside authenticate, such as the login post
            // itself, throws instead of recursing.
            authenticating = true;
            try {
                authentication.authenticate(this);
            } finally {
                authenticating = false;
            }
            // The retry sends the same request object; trySend reloads its session from the token
            // the fresh login stored.
            response = trySend(request);
            if ((response != null) && (response.status == HttpURLConnection.HTTP_UNAUTHORIZED))
                throw new ServiceConnectionException(AUTHENTICATION_REQUIRED);
        }
        return response;
    }

    public ServiceResponse post(String method, XMLDocument doc) throws ServiceConnectionException {
        ServiceRequest request = new ServiceRequest();
        request.method = method;
        request.setXML(doc);
        return post(request);
    }
}
