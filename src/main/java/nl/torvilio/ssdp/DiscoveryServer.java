/*
 * Answers UDP discovery queries on a fixed port with a JSON description of this device. run is
 * meant for its own thread and loops receiving datagrams. processJSON decides whether a query's
 * discover entries select this device's namespace and type, and getPayload builds the reply sent
 * back to the query's sender. Other threads may change name and status through synchronized
 * accessors while the loop reads them for each reply. Interrupting the thread ends the loop within
 * about one second and closes the socket.
 */
package nl.torvilio.ssdp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryServer implements Runnable {
    
    private static String TAG = DiscoveryServer.class.getSimpleName();
    
    /**
     * Receive buffer size. DatagramPacket drops the bytes of a datagram beyond this, so a longer
     * query is parsed truncated and typically fails as malformed JSON.
     */
    private static final int MAX_PACKET_LEN = 1024; 
    
    final private static int PORT = 3546;
    
    /**
     * Receive timeout in milliseconds; it bounds how long run blocks before it checks the
     * interrupt flag again.
     */
    final private static int TIMEOUT = 1000;
    
    private String name;
    
    private String status;

    final private String namespace;

    final private String type;
    
    final private int id; 
    
    final private String ip;
    
    public class Device {
        
        public String category;
        
        public String type;
        
    }
    
    public DiscoveryServer(String name, String namespace, String type, int id, String ip) {
        super();
        this.name = name;
        this.namespace = namespace;
        this.type = type;
        this.id = id;
        this.ip = ip;
    }
    
    synchronized public void setName(String s) {
        this.name = s;
    }
    
    synchronized public String getName() {
        return (name == null)?"":name;
    }
    
    synchronized public void setStatus(String s) {
        this.status = s;
    }
    
    synchronized public String getStatus() {
        return (status == null)?"":status;
    }
    
    /**
     * Returns true when at least one entry of the "discover" array selects this device. An entry's
     * "n" must equal namespace and its "t" must equal type, but an empty or absent field matches
     * anything. For example, {"discover":[{"t":"x"},{}]} matches through its second entry whatever
     * the namespace and type are. An empty array leaves matched at its initial true. A missing
     * "discover" key or non-JSON text throws JSONException.
     */
    private boolean processJSON(String s) throws JSONException {
        boolean matched = true;
        JSONObject json = new JSONObject(s);
        
        JSONArray lDiscover = json.getJSONArray("discover");
        if (lDiscover != null) {
            for (int i=0; i<lDiscover.length(); i++) {
                JSONObject item = lDiscover.getJSONObject(i);
                
                String n = item.optString("n");
                matched = (n != null && n.length()>0)?n.equals(namespace):true;
                
                String t = item.optString("t");
                if (t!=null && t.length()>0) {
                    matched = matched && t.equals(type);
                }
                
                if (matched) { return matched; }
            }
            return matched;
        }
        return false;
    }
    
    /**
     * Builds {"device":{...}} with the keys n, t, name, i and s. Name and status go through their
     * synchronized getters, so a null becomes an empty string. The bytes use the platform default
     * charset.
     */
    private byte[] getPayload() throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject device = new JSONObject();
        device.put("n", namespace);
        device.put("t", type);
        device.put("name", getName());
        device.put("i", ip);
        device.put("s", getStatus());
        response.put("device", device);
        return response.toString().getBytes();
    }
    
    public void run() {
        Log.i(TAG, "started.");

        DatagramSocket socket = null;
        try {
            // Listens on every local address; a bind failure is an IOException that ends run at
            // once.
            socket = new DatagramSocket(PORT);
            socket.setSoTimeout(TIMEOUT);
            socket.setReceiveBufferSize(655360);
            
            String payload;
            DatagramPacket response;
            while (!Thread.currentThread().isInterrupted()) {
                byte [] buffer = new byte[MAX_PACKET_LEN];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    payload = new String(packet.getData(), 0, packet.getLength());
                    try {
                        if( processJSON(payload) ) {
                            Log.i(TAG, "payload: " + payload);
                            
                            byte[] data = getPayload();
                            // The reply goes to the address and port the query came from, not to a
                            // fixed port.
                            response = new DatagramPacket(data, data.length, new InetSocketAddress(packet.getAddress(), packet.getPort()));
                            socket.send(response);
                        }
                    } catch(JSONException e) {
                        // ignore malformed payloads
                    }                    
                } catch(SocketTimeoutException e) {
                    // ignore timeout exception: this is to check for interrupts
                }
            }
        } catch (IOException e) {
            // A socket setup failure or a failed send also lands here, so the loop stops and the
            // thread no longer answers.
            Log.i(TAG,"error",e);
        } finally {
            if (socket!=null) { socket.close(); } 
            Log.i(TAG, "ended.");
        }
    } 
}
