/*
 * Sends one string as a single UDP datagram to a fixed address and port when run, from a new
 * socket that is closed afterwards; send failures are only logged.
 */
package nl.torvilio.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSend implements Runnable {
    private final String TAG = UDPSend.class.getSimpleName();
    private final InetAddress address;
    private final int port;
    private final String msg;

    public UDPSend(InetAddress address, int portService,
                   String msg) {
        this.address = address;
        this.port = portService;
        this.msg = msg;
    }

    @Override
    public void run() {
        Log.i(TAG, "started.");
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // Encodes with the platform's default charset.
            byte[] buffer = msg.getBytes();
            DatagramPacket outgoingPacket = new DatagramPacket(buffer, buffer.length, address, port);
            datagramSocket.send(outgoingPacket);
        } catch (IOException e) {
            // Errors are logged and swallowed, so the caller never learns whether the datagram
            // went out.
            Log.i(TAG, "error", e);
        } finally {
            if (datagramSocket != null)
                datagramSocket.close();
            Log.i(TAG, "ended.");
        }
    }
}
