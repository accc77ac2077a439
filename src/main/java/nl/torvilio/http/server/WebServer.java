/*
 * Accepts TCP connections on a daemon listener thread and gives each one to a WebRunner. The
 * runner's task creates one WebRequest for the connection and calls execute repeatedly until the
 * socket closes, then releases the streams and deregisters the socket. setRunner must be called
 * before start to take effect; start falls back to WebRunnerDefault. stop closes the server
 * socket, which ends the accept loop, then closes the runner's connections and waits for the
 * listener. serve answers 404 for every request unless overridden.
 */
package nl.torvilio.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer {

    /**
     * Read timeout in milliseconds. An idle read throws SocketTimeoutException, an IOException
     * that ends the request loop and closes the connection after a stack trace.
     */
    public static final int SOCKET_READ_TIMEOUT = 5000;

    private final String hostName;
    
    private final int port;

    private ServerSocket serverSocket;
    
    private WebRunner runner;

    private Thread thread;

    public WebServer(String hostName, int port) {

        this.hostName = hostName;
        this.port = port;
    }

    public WebServer(int port) {

        this(null, port);
    }
    
    public void setRunner(WebRunner runner) {
        this.runner = runner;
    }

    public void start() throws IOException {
        
        if (runner == null) {
            runner = new WebRunnerDefault();
        }

        serverSocket = new ServerSocket();
        // A null host name binds to all local addresses on the port.
        serverSocket.bind(hostName != null ? new InetSocketAddress(hostName, port) : new InetSocketAddress(port));

        thread = new Thread(new Runnable() {
            public void run() {

                // Accept errors are ignored and the loop continues until the server socket is
                // closed, so stop ends it through the failing accept.
                do {

                    try {

                        final Socket connection = serverSocket.accept();

                        connection.setSoTimeout(SOCKET_READ_TIMEOUT);
                        
                        // Registered before the handler is queued, so runner.close() can close it
                        // even while it waits for a pool thread.
                        runner.addConnection(connection);

                        final InputStream inputStream = connection.getInputStream();

                        runner.execute(new Runnable() {
                            /** {@inheritDoc} */
                            public void run() {
                                OutputStream outputStream = null;
                                try {
                                    outputStream = connection.getOutputStream();
                                    WebRequest session = new WebRequest(WebServer.this, connection, inputStream, outputStream);
                                    // One WebRequest is reused for every request on this
                                    // connection; the loop ends when the socket is closed, for
                                    // example after an error page.
                                    while (!connection.isClosed()) {
                                        session.execute();
                                    }
                                } catch (WebSocketException ignored) {
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                } finally {
                                    WebUtils.safeClose(outputStream);
                                    WebUtils.safeClose(inputStream);
                                    
                                    try {
                                        connection.close();
                                    } catch (IOException e) {
                                    }
                                    
                                    // Always deregistered in finally, so the runner's set doesn't
                                    // keep closed sockets.
                                    runner.removedConnection(connection);
                                }
                            }
                        });
                    } catch (IOException ignored) {
                    }

                } while (!serverSocket.isClosed());
            }
        });
        thread.setDaemon(true);
        thread.setName("WebServer Listener Thread");
        thread.start();
    }

    /**
     * Any exception, including an interrupted join, is swallowed.
     */
    public void stop() {
        try {
            WebUtils.safeClose(serverSocket);
            runner.close();
            if (thread != null) {
                thread.join();
            }
        } catch (Exception e) {}
    }

    /**
     * Called at the start of each request, before any request headers are parsed into the same
     * map.
     */
    public void initRequestHeaders(WebHeaders headers) {

        headers.put("SERVER_PROTOCOL", "HTTP/1.1");
        headers.put("SERVER_SOFTWARE", "WebServer (Android)");
    }

    public WebResponse serve(WebRequest session) throws WebException {

        return new WebResponse(WebStatus.NOT_FOUND, "text/plain", "Not Found!");
    }    

}
