/*
 * Holds an HTTP response's status, content type, extra headers and body stream, and writes them as
 * an HTTP/1.1 message. send prints the status line and headers through a PrintWriter, adding
 * Content-Type, Date and Connection: keep-alive when they are not already set. It then writes the
 * body either in chunks or with a fixed length. The PrintWriter is flushed before raw body bytes
 * go straight to the output stream, which keeps text and bytes in order. IOExceptions are
 * swallowed, and the body stream is closed after every send.
 */
package nl.torvilio.http.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class WebResponse {

    public static final int OUTPUT_BUFFER_SIZE = 16384;

    private WebStatus status;
    
    private String contentType;
    
    private WebHeaders headers;
    
    private InputStream stream;
    
    private boolean chunkedTransfer;

    public WebResponse(WebStatus status, String contentType, InputStream stream) {
        this.status = status;
        this.contentType = contentType;
        this.headers = new WebHeaders();
        this.stream = stream;
    }

    /**
     * Text is encoded as UTF-8; null text leaves a null stream, which is sent with no body and,
     * without chunking, Content-Length 0.
     */
    public WebResponse(WebStatus status, String contentType, String text) {
        this.status = status;
        this.contentType = contentType;
        this.headers = new WebHeaders();
        try {
            this.stream = text != null ? new ByteArrayInputStream(text.getBytes("UTF-8")) : null;
        } catch (UnsupportedEncodingException ignored) {}
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public WebResponse(String text) {
        this(WebStatus.OK, "text/html", text);
    }

    public WebStatus getStatus() {
        return status;
    }

    public void setStatus(WebStatus status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public boolean getChunkedTransfer() {
        return chunkedTransfer;
    }

    public void setChunkedTransfer(boolean chunkedTransfer) {
        this.chunkedTransfer = chunkedTransfer;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }    

    /**
     * Called once per response; the stream is closed in finally, so a second send would have no
     * body to read.
     */
    protected void send(WebMethod method, OutputStream outputStream) {

        try {

            PrintWriter pw = new PrintWriter(outputStream);

            

            // Status
            pw.print("HTTP/1.1 " + status.toString() + "\r\n");

            // Prepare and send headers
            if (!headers.has("CONTENT-TYPE") && contentType != null) {
                headers.add("Content-Type", contentType);
            }

            if (!headers.has("DATE")) {
                headers.add("Date", new Date());
            }

            if (!headers.has("CONNECTION")) {
                headers.add("Connection", "keep-alive");
            }

            // Send headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    pw.print(key + ": " + headers.get(key) + "\r\n");
                }
            }

            // Send Body
            if (chunkedTransfer) {
                sendAsChunked(method, outputStream, pw);
            } else {
                sendAsFixedLength(method, outputStream, pw);
            }
            outputStream.flush();

       } catch (IOException ignored) {
       } finally {
            WebUtils.safeClose(stream);
       }
    }

    /**
     * Transfer-Encoding is printed as the last header, followed by the blank line. Each read
     * becomes one chunk made of the hex size, CRLF, the data and CRLF; a 300-byte read is framed
     * as "12c\r\n". The zero-size chunk then ends the body. A HEAD response gets neither the
     * header nor the body.
     */
    private void sendAsChunked(WebMethod method, OutputStream outputStream, PrintWriter pw) throws IOException {

        if (method != WebMethod.HEAD) {
            // Handle as chunked
            pw.print("Transfer-Encoding: chunked\r\n");
        }
        pw.print("\r\n");
        // Header text buffered in the writer must reach the stream before the raw chunk bytes
        // written directly below.
        pw.flush();

        if (method != WebMethod.HEAD && stream != null) {

            int chunkSize, read;
            byte[] newline = "\r\n".getBytes();
            byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];

            while ((read = stream.read(buffer)) > 0) {

                chunkSize = read;
                outputStream.write(String.format("%x\r\n", chunkSize).getBytes());
                outputStream.write(buffer, 0, read);
                outputStream.write(newline);
            }
            outputStream.write(String.format("0\r\n\r\n").getBytes());
        }
    }

    /**
     * The length is taken from stream.available(), which for the ByteArrayInputStream built from
     * text is the full remaining size. An explicitly added Content-Length is kept. The body is
     * copied in at most 16384-byte reads, stopping early at end of stream: 40000 bytes go as
     * 16384, 16384 and 7232.
     */
    private void sendAsFixedLength(WebMethod method, OutputStream outputStream, PrintWriter pw) throws IOException {

        int pending = stream != null ? stream.available() : 0;

        if (!headers.has("CONTENT-LENGTH")) {
            pw.print("Content-Length: " + pending + "\r\n");
        }          

        pw.print("\r\n");
        pw.flush();

        if (method != WebMethod.HEAD && stream != null) {

            int read, chunkSize;
            byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
            while (pending > 0) {
                chunkSize = pending > OUTPUT_BUFFER_SIZE ? OUTPUT_BUFFER_SIZE : pending;
                read = stream.read(buffer, 0, chunkSize);
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                pending -= read;
            }
        }
    }

}
