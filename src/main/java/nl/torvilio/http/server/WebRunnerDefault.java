/*
 * Runs each connection handler on a new daemon thread and tracks open sockets in a set guarded by
 * the instance lock. close() closes every tracked socket while holding that lock.
 */
package nl.torvilio.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class WebRunnerDefault implements WebRunner {

    private Set<Socket> mOpenConnections = new HashSet<Socket>();
    
    private long requestCount;

    public synchronized void close() {
        for (Socket connection : mOpenConnections)
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
    }

    public synchronized void addConnection(Socket connection) {
        mOpenConnections.add(connection);
    }
    
    public synchronized void removedConnection(Socket connection) {
        mOpenConnections.remove(connection);
    }

    /**
     * The counter is updated outside the lock; in WebServer only the listener thread calls
     * execute. Daemon threads don't keep the JVM running.
     */
    public void execute(Runnable code) {
        requestCount++;
        Thread t = new Thread(code);
        t.setDaemon(true);
        t.setName("WebServer Request Thread (#" + requestCount + ")");
        t.start();    
    }
}
