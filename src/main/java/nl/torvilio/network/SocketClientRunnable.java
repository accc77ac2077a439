/*
 * Runs a TCP client on a background thread that sends queued byte arrays one at a time and, after
 * each send, takes one read from the socket as the reply. send() fills a bounded queue that run()
 * drains. Connect, reply, error and disconnect events are posted through a Handler made in the
 * constructor, so the callback and the connected flag are touched only on that Handler's thread.
 * stop() interrupts the worker and shuts the socket input so a blocked read returns, then joins
 * it. The finally block in run() does the half-close drain in gracefulDisconnect before reporting
 * the disconnect.
 */
package nl.torvilio.network;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SocketClientRunnable implements Runnable {
    /**
     * Every method is called from a runnable posted to the Handler. onSend receives the bytes read
     * back after a send, not the bytes that were sent.
     */
    public interface Callback {
        void onConnect();

        void onDisconnect();

        void onError();

        void onSend(byte[] data, int length);
    }

    private final String TAG = SocketClientRunnable.class.getSimpleName();
    private final String ip;
    private final int port;
    /**
     * Capacity 8: send() uses offer, so when eight arrays are already waiting a further one is
     * dropped without blocking and without notice.
     */
    private final BlockingQueue<byte[]> queue;
    /**
     * Set at the start of run() and read by the synchronized stop(), both under this object's
     * lock; it stays null until run() has begun, and then stop() does nothing.
     */
    private Thread thread;
    /**
     * Volatile because stop() reads it from the caller's thread to shut the input while run()
     * blocks in read.
     */
    private volatile Socket socket;
    private Handler handler;
    private volatile Callback callback;
    /**
     * Written only inside runnables posted to the Handler, so it changes on that Handler's thread
     * after the event it reports.
     */
    private boolean connected;

    public SocketClientRunnable(String ip, int port) {
        this.ip = ip;
        this.port = port;
        queue = new ArrayBlockingQueue<>(8);
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the constructor must run on a thread that has one.
        handler = new Handler();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Half-closes so the peer sees end of stream, then drains input until the peer closes too.
     * This blocks until the peer closes, unless stop() has shut the input, which closes the socket
     * at once.
     */
    public void gracefulDisconnect(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            socket.shutdownOutput();
            // Até que se acabe o Stream.
            while (in.read() >= 0) {}
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "started.");
        synchronized (this) {
            thread = Thread.currentThread();
        }
        Socket socket = null;
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            socket = new Socket(serverAddr, port);
            // Published before any blocking call so that stop() can reach the socket and end a
            // pending read.
            this.socket = socket;
            // Turns off Nagle's algorithm so each small request is sent at once instead of waiting
            // to be merged.
            socket.setTcpNoDelay(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    if (callback != null) {
                        callback.onConnect();
                    }
                }
            });
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();

            // The loop ends on interruption, on end of stream or on an IOException, which jumps to
            // the catch below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until send() queues data; an interrupt from stop() throws here
                    // instead.
                    byte[] data = queue.take();
                    output.write(data, 0, data.length);
                    output.flush();
                    // A fresh buffer for each reply means the array handed to onSend is not
                    // overwritten by the next read while the posted runnable is still pending.
                    final byte[] buffer = new byte[1024 * 1024];
                    int read;
                    // Only this first non-zero read counts as the reply, so len is that chunk's
                    // size, at most 1048576 bytes.
                    do {
                        read = input.read(buffer);
                    } while (read == 0);
                    // At end of stream, when the peer closed or stop() shut the input, the
                    // connection ends.
                    if (read < 0) {
                        break;
                    }
                    final int len = read;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSend(buffer, len);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that InterruptedException cleared, so the while
                    // condition sees it and the loop ends.
                    Thread.currentThread().interrupt();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Connect failures land here too; then socket is still null, so only onError is posted
            // and not onDisconnect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = false;
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        } finally {
            if (socket != null) {
                // Blocks until the peer closes or stop() has shut the input; onDisconnect is
                // posted only after that, after any onError.
                gracefulDisconnect(socket);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connected = false;
                        if (callback != null) {
                            callback.onDisconnect();
                        }
                    }
                });
            }
            Log.i(TAG, "ended.");
        }
    }

    /**
     * Interrupts run(), shuts the socket's input so that a blocked read ends, and waits for run()
     * to finish. Calling this from the runnable's own thread would wait forever.
     */
    public synchronized void stop() {
        // A call made before run() has started finds thread null and neither interrupts nor waits.
        if (thread != null) {
            thread.interrupt();
            Socket socket = this.socket;
            if (socket != null) {
                try {
                    // Makes a read blocked in run() or in gracefulDisconnect return end of stream,
                    // which an interrupt alone would not do.
                    socket.shutdownInput();
                } catch (IOException ignored) {
                }
            }
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void send(byte[] data) {
        queue.offer(data);
    }

    /**
     * Reflects events only once their posted runnables have run on the Handler's thread, so it can
     * lag behind the socket.
     */
    public boolean isConnected() {
        return connected;
    }
}
