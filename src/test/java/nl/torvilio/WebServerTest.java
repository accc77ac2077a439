/*
 * Runs a real HTTP server on a free loopback port and drives it with HttpURLConnection and with a
 * raw socket. EchoServer answers each request with one line built from the method, URI, sorted
 * params and uploaded file contents, so a single string comparison shows how the server parsed the
 * request. servesEveryKindOfRequest runs the same sequence against the default runner and against
 * a pooled runner with two threads. Every test stops the server in finally, so it is shut down
 * even when an assertion fails.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import nl.torvilio.http.server.WebException;
import nl.torvilio.http.server.WebFile;
import nl.torvilio.http.server.WebRequest;
import nl.torvilio.http.server.WebResponse;
import nl.torvilio.http.server.WebRunnerPooled;
import nl.torvilio.http.server.WebServer;
import nl.torvilio.http.server.WebStatus;

/** L3: a WebServer subclass answering each kind of request, on both runners. */
public class WebServerTest {
    /** Answers with the method, the params and the uploaded files' contents; /missing is 404. */
    static class EchoServer extends WebServer {
        EchoServer(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public WebResponse serve(WebRequest request) throws WebException {
            if (request.getURI().equals("/missing")) {
                return super.serve(request);
            }
            // Copying into a TreeMap prints the params in key order, for example {a=1, b=x y},
            // whatever order the request's map keeps.
            StringBuilder text = new StringBuilder(request.getMethod() + " " + request.getURI() + " " + new TreeMap<>(request.getParams()));
            try {
                for (String name : new TreeMap<>(request.getFiles()).keySet()) {
                    WebFile file = request.getFiles().get(name);
                    // Each upload is read back from the path in file.filename, so the check proves
                    // that the server stored the part's bytes on disk. Names are visited in sorted
                    // order for a stable result.
                    text.append(" ").append(name).append("=").append(file.contenttype).append(":")
                            .append(new String(Files.readAllBytes(Paths.get(file.filename)), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // serve may only throw WebException, so a failed read becomes an internal-error
                // response.
                throw new WebException(WebStatus.INTERNAL_ERROR, "unreadable upload", e);
            }
            WebResponse response = new WebResponse(WebStatus.OK, "text/plain", text.toString());
            // The custom header lets request() check that headers added by serve reach the client.
            response.addHeader("X-Echo", "yes");
            return response;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Returns the status, the body, the X-Echo header (the string "null" when absent) and
     * Content-Length, in that order. A null body sends nothing, as for GET and HEAD.
     */
    private static String[] request(int port, String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so 400 and above are
        // read from the error stream. That stream may be null, which gives "".
        InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {Integer.toString(status), text, String.valueOf(connection.getHeaderField("X-Echo")),
                connection.getHeaderField("Content-Length")};
    }

    private static void servesEveryKindOfRequest(WebServer server, int port) throws IOException {
        server.start();
        try {
            String[] get = request(port, "GET", "/hello?name=Ann%20B", null, null);
            assertEquals("200", get[0]);
            // The %20 escape in the query is decoded to a space before it reaches the params.
            assertEquals("GET /hello {name=Ann B}", get[1]);
            assertEquals("yes", get[2]);

            String[] head = request(port, "HEAD", "/hello", null, null);
            assertEquals("", head[1]);
            // HEAD sends no body, but Content-Length is still that of the GET answer: "HEAD /hello
            // {}" is 14 characters.
            assertEquals(Integer.toString("HEAD /hello {}".length()), head[3]);

            // In a form body, + decodes to a space, and each pair becomes a param.
            assertEquals("POST /form {a=1, b=x y}",
                    request(port, "POST", "/form", "application/x-www-form-urlencoded", "a=1&b=x+y")[1]);
            String multipart = "--XX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHoliday\r\n"
                    + "--XX\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nfile body\r\n--XX--\r\n";
            // The text part becomes the param title. The file part adds the param photo with its
            // filename and a WebFile with its own content type, and the CRLF before the boundary
            // is not part of the content.
            assertEquals("POST /upload {photo=a.txt, title=Holiday} photo=text/plain:file body",
                    request(port, "POST", "/upload", "multipart/form-data; boundary=XX", multipart)[1]);
            // A body that is not a form is kept as a file named content, with the request's
            // content type, and adds no params.
            assertEquals("POST /raw {} content=application/json:{\"k\":1}",
                    request(port, "POST", "/raw", "application/json", "{\"k\":1}")[1]);
            assertEquals("PUT /doc {} content=text/plain:new text",
                    request(port, "PUT", "/doc", "text/plain", "new text")[1]);

            String[] missing = request(port, "GET", "/missing", null, null);
            assertEquals("404", missing[0]);
            assertEquals("Not Found!", missing[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void defaultRunnerServesGetHeadPostAndPut() throws IOException {
        int port = freePort();
        servesEveryKindOfRequest(new EchoServer(port), port);
    }

    @Test
    public void pooledRunnerServesTheSame() throws IOException {
        int port = freePort();
        EchoServer server = new EchoServer(port);
        // The runner is swapped before start, so every connection of the shared sequence goes
        // through the pool.
        server.setRunner(new WebRunnerPooled(2));
        servesEveryKindOfRequest(server, port);
    }

    @Test
    public void aBadRequestGetsAnErrorPageWithItsStatusLine() throws IOException {
        int port = freePort();
        EchoServer server = new EchoServer(port);
        server.start();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A Content-Length that is not a number must be refused before any body is read.
            socket.getOutputStream().write("POST /x HTTP/1.1\r\nContent-Length: many\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // transferTo reads until end of stream, so this only returns once the server closes
            // the connection after the error page.
            socket.getInputStream().transferTo(answer);
            String text = answer.toString(StandardCharsets.US_ASCII);
            assertTrue(text, text.startsWith("HTTP/1.1 400 Bad Request\r\n"));
            assertTrue(text, text.contains("Content-Type: text/html\r\n"));
            assertTrue(text, text.endsWith("<h1>400 Bad Request</h1><p>Invalid content length!</p></body></html>"));

            // A malformed percent escape in the query is also a 400, with its own message in the
            // HTML page.
            String[] badEscape = request(port, "GET", "/x?a=%zz", null, null);
            assertEquals("400", badEscape[0]);
            assertTrue(badEscape[1], badEscape[1].contains("<p>Invalid percent escape!</p>"));
        } finally {
            server.stop();
        }
    }
}
