/*
 * Parses one HTTP request from a connection's input stream, passes it to the server for a
 * response, and writes that response back. execute clears the per-request maps and calls
 * initHeader to fill headers from the request line, the header lines and the client socket
 * address. It then decodes the query string into params and limits the stream to Content-Length. A
 * POST body is dispatched by content type to multipart, url-encoded or raw handling, and a PUT
 * body is stored in a temp file registered in files. server.serve builds the response, a
 * WebException becomes an HTML error page, and the disk cache is cleared at the end of every call.
 */
package nl.torvilio.http.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import nl.torvilio.utils.DiskCache;

public class WebRequest {    

    
    /**
     * Source of the initial server headers and of the response built by serve(this).
     */
    private final WebServer server;

    private final Socket socket;

    /**
     * Every read of the request goes through this wrapper; execute sets its size to the body
     * length before body parsing and back to -1 before serving.
     */
    private final WebInputStream inputStream;
    
    private final OutputStream outputStream;
    
    /**
     * Holds the temp files that body handlers create; execute clears it at the end of each
     * request, so paths stored in files are meant for use only during serve.
     */
    private final DiskCache diskCache;
    
    private final WebHeaders headers;
    
    private final WebParams params;
    
    private final WebFiles files;

    private WebMethod method;        
    
    private String uri;
    
    /**
     * Assigned only when a valid CONTENT-LENGTH header is present.
     */
    private int contentLength;

    public WebRequest(WebServer server, Socket socket, InputStream inputStream, OutputStream outputStream) {
        this.server = server;
        this.socket = socket;
        this.inputStream = new WebInputStream(inputStream);
        this.outputStream = outputStream;        
        this.diskCache = new DiskCache("ws-");
        this.headers = new WebHeaders();
        this.params = new WebParams();
        this.files = new WebFiles();
        
    }

    public WebMethod getMethod() {
        return method;
    }

    public String getURI() {
        return uri;
    }

    public int getContentLength() {
        return contentLength;
    }    

    public final WebHeaders getHeaders() {
        return headers;
    }

    public final WebParams getParams() {
        return params;
    }

    public final WebFiles getFiles() {
        return files;
    }

    /**
     * Puts the server defaults, REMOTE_ADDR and REMOTE_PORT, then REQUEST_METHOD and REQUEST_URI
     * from the request line. An empty or one-word first line returns early, and execute then
     * rejects the missing value as an invalid method or URI. Header lines are parsed only when the
     * request line has a third token: "GET /a HTTP/1.1" reads headers, but "GET /a" does not.
     */
    private void initHeader() throws IOException, WebException {    

        server.initRequestHeaders(headers);

        InetAddress socketAddress = socket.getInetAddress();
        String clientAddress = (socketAddress.isLoopbackAddress() || socketAddress.isAnyLocalAddress()) ? "127.0.0.1" : socketAddress.getHostAddress();
        int clientPort = socket.getPort();

        headers.put("REMOTE_ADDR", clientAddress);
        headers.put("REMOTE_PORT", Integer.toString(clientPort));

        inputStream.readHeaderChunk();
        
        // Only the bytes of the header chunk are parsed, decoded with the platform default
        // charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(inputStream.getBuffer(), 0, inputStream.getBufferSize())));

        String firstLine = in.readLine();
        if (firstLine == null)
            return;
        
        StringTokenizer st = new StringTokenizer(firstLine);
        if (!st.hasMoreTokens())
            return;
        
        String method = st.nextToken();
        headers.put("REQUEST_METHOD", method);

        if (!st.hasMoreTokens())
            return;
        
        String uri = st.nextToken();
        headers.put("REQUEST_URI", uri);

        // If there's another token, it's protocol version,
        // followed by HTTP headers. Ignore version but parse headers.
        if (st.hasMoreTokens()) {
            readHeaders(headers, in);  
        }
    }

    /**
     * Reads lines until the first blank line or the end of the chunk, and skips lines without a
     * colon. Names are trimmed and upper-cased with Locale.US, so lookups such as "CONTENT-TYPE"
     * match any client casing and don't depend on the default locale. For example "content-type:
     * text/plain" becomes CONTENT-TYPE = "text/plain".
     */
    private void readHeaders(WebHeaders headers, BufferedReader in) throws IOException {

        String line = in.readLine();
        while (line != null && line.trim().length() > 0) {
            int p = line.indexOf(':');
            if (p >= 0) {
                headers.put(line.substring(0, p).trim().toUpperCase(Locale.US), line.substring(p + 1).trim());
            }
            line = in.readLine();
        }
    }

    /**
     * Copies the whole remaining body into a new temp file and registers it as "content", with the
     * request's Content-Type. A failure to create the file becomes a 500 error, and the file
     * stream is closed even if reading fails.
     */
    private void handlePut() throws WebException, IOException {
        
        DiskCache.Entry diskCacheEntry;
        FileOutputStream out;
        try {
            diskCacheEntry = diskCache.newFile();
            out = new FileOutputStream(diskCacheEntry.getFile());
        } catch (IOException e) {
            throw new WebException(WebStatus.INTERNAL_ERROR, "Unable to create temporary file!");
        }

        try {
            inputStream.readAll(out);
        } finally {
            WebUtils.safeClose(out);
        }

        WebFile webFile = new WebFile();
        webFile.filename = diskCacheEntry.getFile().getAbsolutePath();
        webFile.contenttype = headers.get("CONTENT-TYPE");
        files.put("content", webFile);
    }

    /**
     * Does the same as handlePut, but uses the type token chosen by handlePost, which can be "":
     * "text/plain; charset=utf-8" arrives here as "text/plain".
     */
    public void handleRawPost(String contentType) throws IOException, WebException {

        DiskCache.Entry diskCacheEntry;
        FileOutputStream out;
        try {
            diskCacheEntry = diskCache.newFile();
            out = new FileOutputStream(diskCacheEntry.getFile());
        } catch (IOException e) {
            throw new WebException(WebStatus.INTERNAL_ERROR, "Unable to create temporary file!");
        }

        try {
            inputStream.readAll(out);
        } finally {
            WebUtils.safeClose(out);
        }

        WebFile webFile = new WebFile();
        webFile.filename = diskCacheEntry.getFile().getAbsolutePath();
        webFile.contenttype = contentType;
        files.put("content", webFile);
    }

    /**
     * The body is buffered in memory and merged into the same params as the query string; toString
     * decodes it with the platform default charset.
     */
    public void handleUrlEncodedPost() throws IOException, WebException {

        ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
        try {
            // Read the whole post body
            inputStream.readAll(out);
        } finally {
            // Close the stream.
            WebUtils.safeClose(out);
        }

        String postLine = out.toString();

        // Handle application/x-www-form-urlencoded
        params.decode(postLine);
    }
    
    
    /**
     * Copies the current multipart part into a temp file, writing each buffer while readChunk
     * returns false; a true result is treated as the end of the part. The file is registered under
     * the form field name.
     */
    private void handleFile(String name, String contentType) throws WebException, IOException {

        DiskCache.Entry diskCacheEntry;
        FileOutputStream out;
        try {
            diskCacheEntry = diskCache.newFile();
            out = new FileOutputStream(diskCacheEntry.getFile());
        } catch (IOException e) {
            throw new WebException(WebStatus.INTERNAL_ERROR, "Unable to create temporary file!");
        }

        try {
            while (!inputStream.readChunk()) {
                out.write(inputStream.getBuffer(), 0, inputStream.getBufferSize());
            }
        } finally {
            WebUtils.safeClose(out);
        }
        
        WebFile webFile = new WebFile();
        webFile.filename = diskCacheEntry.getFile().getAbsolutePath();
        webFile.contenttype = contentType;
        files.put(name, webFile);
    }   
    
    /**
     * Handles one part per loop pass. Each header chunk must start with a line containing the
     * boundary, or a 400 error is raised. A line containing boundary+"--" ends the loop. A part
     * without Content-Type is a plain field whose bytes become the param value. A part with
     * Content-Type is stored as a file, and its param value is the client filename.
     */
    public void handleMultiPartPost(String boundary) throws IOException, WebException {
        
        String line;         
             
        while (true) {          

            // The boundary is set on the stream again before each part's header chunk is read.
            inputStream.setBoundary(boundary.getBytes());

            inputStream.readHeaderChunk();
        
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(inputStream.getBuffer(), 0, inputStream.getBufferSize())));

            line = in.readLine();
            if (line == null)
                break;
            
            if (!line.contains(boundary)) {
                throw new WebException(WebStatus.BAD_REQUEST, "Boundary not found!");
            }
            
            if (line.contains(boundary + "--"))
                break;
                    
            WebHeaders partHeaders = new WebHeaders();
            readHeaders(partHeaders, in);
    
            String contentDisposition = partHeaders.get("CONTENT-DISPOSITION");
            if (contentDisposition == null) {
                throw new WebException(WebStatus.BAD_REQUEST, "Content type is multipart/form-data but no content-disposition info found.");
            }

            // Splits on ';' and keeps only key=value tokens, with lower-cased keys: `form-data;
            // name="f"; filename="a.txt"` gives name="\"f\"" and filename="\"a.txt\"", which
            // unquote turns into f and a.txt.
            StringTokenizer st = new StringTokenizer(contentDisposition, ";");
            Map<String, String> disposition = new HashMap<>();
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                int p = token.indexOf('=');
                if (p != -1) {
                    disposition.put(token.substring(0, p).trim().toLowerCase(Locale.US), token.substring(p + 1).trim());
                }
            }

            // unquote passes null through, so a missing name key reaches this 400 error.
            String pname = unquote(disposition.get("name"));
            if (pname == null) {
                throw new WebException(WebStatus.BAD_REQUEST, "Content-disposition has no name.");
            }

            String value = null;
            String contentType = partHeaders.get("CONTENT-TYPE");
            if (contentType == null) {

                ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
                while (!inputStream.readChunk()) {
                    out.write(inputStream.getBuffer(), 0, inputStream.getBufferSize());
                }
                value = out.toString();
            
            } else {
                
                String filename = unquote(disposition.get("filename"));
                if (filename == null) {
                    throw new WebException(WebStatus.BAD_REQUEST, "Content-disposition has no filename.");
                }
                value = filename;
                handleFile(pname, contentType);
            }
        
            params.put(pname, value);
        }
    }

    /**
     * Strips one pair of surrounding double quotes only when both are present: "\"x\"" becomes
     * "x", "\"\"" becomes "", and "\"x" is returned unchanged.
     */
    private static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * The first token of Content-Type, split on comma, semicolon or space, selects the handler; a
     * missing header leaves "", which falls through to raw handling.
     */
    private void handlePost() throws WebException, IOException {

        String postContentType = headers.get("CONTENT-TYPE");
        String contentType = "";
        StringTokenizer st = null;
        if (postContentType != null) {
            st = new StringTokenizer(postContentType, ",; ");
            if (st.hasMoreTokens()) {
                contentType = st.nextToken();
            }
        }
        
        if ("multipart/form-data".equalsIgnoreCase(contentType)) {

            int boundaryIndex = postContentType != null ? postContentType.indexOf("boundary=") : -1;
            // Multipart needs a token after the type and the text "boundary=" somewhere in the
            // header; otherwise the request is rejected with 400.
            if (st != null && st.hasMoreTokens() && boundaryIndex >= 0) {
                // 9 is the length of "boundary=", and everything after it to the end of the header
                // is taken: "multipart/form-data; boundary=abc" gives "abc".
                String boundary = postContentType.substring(boundaryIndex + 9, postContentType.length());
                if (boundary.startsWith("\"") && boundary.endsWith("\""))
                    boundary = boundary.substring(1, boundary.length() - 1);
                
                handleMultiPartPost(boundary);
            
            } else {
                throw new WebException(WebStatus.BAD_REQUEST, "Content type is multipart/form-data but boundary missing!");
            }
        
        } else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
            
            handleUrlEncodedPost();
            
        } else {
            
            handleRawPost(contentType);
        }
    }
    
    /**
     * The same instance handles every request on a connection. An IOException from parsing or body
     * reading propagates to the caller, while a WebException is answered here with an error page.
     */
    public void execute() throws IOException {

        try {

            // Cleared first because state from the previous request on this connection would
            // otherwise remain.
            headers.clear();
            files.clear();
            params.clear();            

            initHeader();

            method = WebMethod.lookup(headers.get("REQUEST_METHOD"));
            if (method == null) {
                throw new WebException(WebStatus.BAD_REQUEST, "Invalid method!");
            }                    

            String uri = headers.get("REQUEST_URI");
            if (uri == null) {
                throw new WebException(WebStatus.BAD_REQUEST, "Invalid URI!");
            }

            // Only the first '?' splits: "/a%20b?x=1" stores QUERY_STRING "x=1", adds x to params,
            // and sets uri and PATH_INFO to "/a b". The query string is stored before decoding.
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                String queryString = uri.substring(qmi + 1);
                headers.put("QUERY_STRING", queryString);
                params.decode(queryString);
                this.uri = WebParams.decodePercent(uri.substring(0, qmi));
            } else {
                this.uri = WebParams.decodePercent(uri);
            }
            headers.put("PATH_INFO", this.uri);

            int contentLength = 0;
            if (headers.containsKey("CONTENT-LENGTH")) {
                try {
                    // Trimmed before parsing, so " 12 " is accepted; non-numeric or negative
                    // values become 400 errors.
                    contentLength = Integer.parseInt(headers.get("CONTENT-LENGTH").trim());
                } catch (NumberFormatException e) {
                    throw new WebException(WebStatus.BAD_REQUEST, "Invalid content length!");
                }
                if (contentLength < 0) {
                    throw new WebException(WebStatus.BAD_REQUEST, "Invalid content length!");
                }
                this.contentLength = contentLength;
            }
            inputStream.setSize(contentLength);

            // Only POST and PUT bodies with a positive length are read here; other methods' bodies
            // are not consumed by this code.
            if (contentLength > 0) {

                if (WebMethod.POST.equals(method)) {

                    handlePost();

                } else if (WebMethod.PUT.equals(method)) {

                    handlePut();
                }
            }
            inputStream.setSize(-1);
    
            WebResponse res = server.serve(this);
            if (res == null) {
                throw new WebException(WebStatus.INTERNAL_ERROR, "serve() returned a null response.");
            } 
    
            // Passing the request method lets a HEAD response send headers without a body.
            res.send(method, outputStream);

        } catch (WebException e) {

            // The exception message is inserted into the page as is.
            String errorPage = "<html><body><h1>" + e.getStatus().toString() + "</h1>" +
                    "<p>" + e.getMessage() + "</p>" +
                    "</body></html>";

            WebResponse err = new WebResponse(e.getStatus(), "text/html", errorPage);
            // Sent as GET so the error body is always written. Closing the socket's output stream
            // closes the socket, which ends the server's per-connection request loop.
            err.send(WebMethod.GET, outputStream);
            WebUtils.safeClose(outputStream);

        } finally {
            
            // Runs after success and after errors alike, so temp files from this request don't
            // outlive it.
            diskCache.clear();
        }
    }

}
