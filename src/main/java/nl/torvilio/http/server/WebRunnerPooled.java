/*
 * Runs connection handlers on a fixed pool of size threads, so connections beyond that wait in the
 * pool's queue. Open sockets are tracked in a lock-guarded set. close() closes them and then shuts
 * the pool down, which lets queued and running handlers finish but accepts no new ones.
 */
package nl.torvilio.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebRunnerPooled implements WebRunner {

    private Set<Socket> mOpenConnections = new HashSet<Socket>();
    
    private final ExecutorService mThreadPool;

    public WebRunnerPooled(int size) {
        // newFixedThreadPool throws IllegalArgumentException when size is zero or negative.
        mThreadPool = Executors
                .newFixedThreadPool(size);
    }

    public synchronized void close() {
        for (Socket connection : mOpenConnections)
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        mThreadPool.shutdown();
    }

    public synchronized void addConnection(Socket connection) {
        mOpenConnections.add(connection);
    }
    
    public synchronized void removedConnection(Socket connection) {
        mOpenConnections.remove(connection);
    }

    public void execute(Runnable code) {
        mThreadPool.execute(code);
    }
}
