/*
 * Runs connection handlers and tracks open sockets so they can be closed together.
 */
package nl.torvilio.http.server;

import java.net.Socket;

public interface WebRunner {

    public void close();

    public void addConnection(Socket socket);
    
    public void removedConnection(Socket socket);

    public void execute(Runnable runnable);

}
