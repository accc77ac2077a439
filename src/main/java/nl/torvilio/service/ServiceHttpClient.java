/*
 * Sends one ServiceRequest as an HTTP POST and maps the reply status to a result: a
 * ServiceResponse with an open body stream for 200, null for 204, a response with status 401 and
 * no stream for unauthorized, and a ServiceConnectionException otherwise. The method and session
 * travel in the XE_METHOD and XE_SESSION headers, and the reply's XE_SESSION header is copied back
 * for 200 and 401.
 */
package nl.torvilio.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceHttpClient {
    private URL url;
    private static final String UNEXPECTED_RESPONSE = "Unexpected response status!";

    public ServiceHttpClient(URL url) {
        this.url = url;
    }

    public ServiceResponse post(ServiceRequest request) throws ServiceConnectionException {
        ServiceResponse response = new ServiceResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", request.contenttype);
            connection.setRequestProperty("XE_METHOD", request.method);
            if (request.session != null)
                connection.setRequestProperty("XE_SESSION", request.session);
            // The body is encoded with the default charset, and Content-Length counts the encoded
            // bytes, not the characters.
            byte[] data = request.content.getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream output = connection.getOutputStream();
            output.write(data);
            output.flush();
            output.close();
            // HttpURLConnection throws IOException here for statuses of 400 and above, so those
            // are handled in the catch block.
            InputStream input = connection.getInputStream();
            response.status = connection.getResponseCode();
            response.session = connection.getHeaderField("XE_SESSION");
            switch (response.status) {
                case HttpURLConnection.HTTP_OK:
                    response.contenttype = connection.getHeaderField("Content-Type");
                    // The stream stays open for ServiceResponse.getXML to read, and the connection
                    // is not disconnected here.
                    response.stream = input;
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    return null;
                default:
                    // Any other status below 400, such as 201 or a redirect that was not followed,
                    // ends here; this exception is not an IOException, so the catch below does not
                    // take it.
                    throw new ServiceConnectionException(UNEXPECTED_RESPONSE);
            }
        } catch (IOException e) {
            if (connection != null) {
                try {
                    // Asks for the status again to learn which error caused the exception; if no
                    // reply arrived at all, this throws and the handler below reports that
                    // failure.
                    response.status = connection.getResponseCode();
                    response.session = connection.getHeaderField("XE_SESSION");
                    switch (response.status) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            InputStream input = connection.getErrorStream();
                            // A 400 carries an XML error body, which is parsed into the
                            // exception's name, text and ID.
                            throw new ServiceConnectionException(input);
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // A 401 is returned as a normal response so that
                            // ServiceConnection.post can re-authenticate and retry.
                            break;
                        default:
                            throw new ServiceConnectionException(e.getClass().getName(), e.getMessage());
                    }
                } catch (IOException statusError) {
                    throw new ServiceConnectionException(statusError.getClass().getName(), statusError.getMessage());
                }
            } else {
                throw new ServiceConnectionException(e.getClass().getName(), e.getMessage());
            }
        }
        return response;
    }
}
