/*
 * Answers SSDP M-SEARCH requests for the DIAL service type by listening on the SSDP multicast
 * group and replying with a location URL built from the Wi-Fi IP address. run holds a Wi-Fi
 * multicast lock and joins the group on a reuse-address socket. It parses each datagram with
 * Message, which splits it into a request line and header items with uppercase names. Matching
 * searches are answered by unicast from a second socket to the sender's address and port.
 * Interrupting the thread ends the loop within about a second, and the finally block closes both
 * sockets, leaves the group and releases the lock.
 */
package nl.torvilio.ssdp;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import nl.torvilio.wifi.WifiHelper;

public class SSDPServer implements Runnable {

    private final WifiManager wifiManager;
    
    private final String TAG = SSDPServer.class.getSimpleName();
    
    private final static int TIMEOUT = 1000;
        
    private final static int MAX_PACKET_LEN = 1024; 

    private final static int GROUP_PORT = 1900;
    
    private final static String GROUP_ADDRESS = "239.255.255.250";
    
    /**
     * Splits one header line at its first colon, so "st: urn:dial-multiscreen-org:service:dial:1"
     * yields the name "ST" and the whole URN, colons included, as the value. A line without a
     * colon, such as the blank line that ends the message, leaves both fields null.
     */
    private class MessageItem {

        public String name;
        public String value;
        
        public MessageItem(String s) {
            int i = s.indexOf(':');
            if (i>=0) {
                name = s.substring(0, i).trim().toUpperCase();
                value = s.substring(i+1).trim();
            }
        }
    }
    
    /**
     * The first line becomes method verbatim, and every later line becomes an item. An empty
     * datagram leaves method null and adds no items. Scanner accepts both \r\n and \n line
     * endings.
     */
    private class Message {
        private List<MessageItem> items;
        public String method;
        
        public Message(String sMessage) {
            
            items = new ArrayList<MessageItem>();
            Scanner sc = new Scanner(sMessage);
            if (sc.hasNextLine()) {
                method = sc.nextLine();
                while (sc.hasNextLine()) {
                    String s = sc.nextLine();
                    MessageItem item = new MessageItem(s);
                    items.add(item);
                }
            }
        }

        /**
         * Returns the value of the first item whose uppercased name equals sName, so callers must
         * pass an uppercase name. Items with a null name never match.
         */
        public String byName(String sName) {
            for (MessageItem item : items) { 
                if (sName.equals(item.name)) {
                    return item.value;
                }
            }
            return null;
        }
    }
    
    /**
     * Compared with the whole request line exactly, so extra spaces or a different version are not
     * treated as a search.
     */
    private static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
    
    private static final String URN = "urn:dial-multiscreen-org:service:dial:1";

    public SSDPServer(WifiManager wifiManager) {
        super();
        this.wifiManager = wifiManager;
    }
    
    @Override
    public void run() {
        Log.i(TAG, "started.");

        MulticastSocket ms = null;
        WifiManager.MulticastLock lock = null;
        InetAddress ia = null;
        DatagramSocket ds = null;

        // Read once before the loop, so a later change of address does not reach the LOCATION
        // header until run starts again.
        String ip = WifiHelper.getIPAddress(wifiManager);
        
        try {
            // acquire a multicast lock
            lock = wifiManager.createMulticastLock(TAG);
            // Without the lock, Wi-Fi may drop incoming multicast datagrams. With reference
            // counting each acquire needs its own release, which the finally block supplies once.
            lock.setReferenceCounted(true);
            lock.acquire();
            
            // create socket
            ms = new MulticastSocket(null);
            
            // reuse address
            ms.setReuseAddress(true);
            // The socket was created unbound so that reuse-address takes effect before binding,
            // which lets other sockets on the device bind the same port.
            ms.bind(new InetSocketAddress(GROUP_PORT));
            ms.setSoTimeout(TIMEOUT);
            ia = InetAddress.getByName(GROUP_ADDRESS);
            // Joined after binding, so that datagrams sent to the group address reach this socket.
            ms.joinGroup(ia);

            // Replies leave from this separate socket, which is bound to an ephemeral port, rather
            // than from the group socket.
            ds = new DatagramSocket();
                        
            while (!Thread.currentThread().isInterrupted()) {
                byte [] buffer = new byte[MAX_PACKET_LEN];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    ms.receive(packet);

                    Message msg = new Message(new String(packet.getData(), 0, packet.getLength()));
                    if (SL_MSEARCH.equals(msg.method)) {
                        String st = msg.byName("ST");

                        Log.i(TAG, "received M-SEARCH for " + st);
                        
                        // Any other ST value, ssdp:all included, gets no reply.
                        if (st!=null && st.equals(URN)) {
                        
                            // LOCATION joins the IP read before the loop with a fixed port and
                            // path; the empty line at the end terminates the header block.
                            String response =
                                    "HTTP/1.1 200 OK\n" +
                                    "ST: " + URN + "\n" +
                                    "HOST: 239.255.255.250:1900\n" +
                                    "EXT:\n" +
                                    "CACHE-CONTROL: max-age=1800\n" +
                                    "LOCATION: http://" + ip + ":8008/ssdp/device-desc.xml\n" +
                                    "CONFIGID.UPNP.ORG: 7339\n" +
                                    "BOOTID.UPNP.ORG: 7339\n" +
                                    "\n";
                            
                            // Sent to the searcher's source address and port.
                            DatagramPacket dp = new DatagramPacket(response.getBytes(), response.length(), new InetSocketAddress(packet.getAddress() , packet.getPort()));
                            ds.send(dp);
                        }
                    }
                    
                } catch(SocketTimeoutException e) {
                    // ignore timeout exception: this is to check for interrupts
                }
            }
        } catch (IOException e) {
            Log.i(TAG,"error",e);
        } finally {
            if (ds!=null) { 
                ds.close(); 
            }
            
            if (ms != null) {
                // ia is non-null only once the group address resolved. Leaving is attempted and
                // any error is ignored, so the socket still gets closed.
                if (ia != null) {
                    try {
                        ms.leaveGroup(ia);
                    } catch (IOException e) {
                    }
                }
                ms.close();
            }
            
            // Released in finally, so an exception during setup does not leave multicast reception
            // held.
            if (lock != null) {
                lock.release();
            }
            Log.i(TAG, "ended.");
        }
    } 

}
