/*
 * Exercises four network pieces over the loopback interface. The SSDP responder and the discovery
 * server run on their own threads and are queried with single datagrams, and UDPSend is checked
 * against a bound receiving socket. SocketClientRunnable is run against small TCP peers written in
 * the test. The client's callbacks append to an event list, and waitFor polls that list while
 * idling the main looper so that anything posted to it runs. Server threads are interrupted and
 * joined in finally blocks, even when an assertion fails.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.torvilio.network.SocketClientRunnable;
import nl.torvilio.network.UDPSend;
import nl.torvilio.ssdp.DiscoveryServer;
import nl.torvilio.ssdp.SSDPServer;

/** L5 SSDP DIAL responder, L6 discovery server, L7 UDPSend, L8 SocketClientRunnable; loopback only. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Sends one datagram and returns the answer, or null when none comes within a second. */
    private static String ask(int port, String query) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // One second per try; together with askStarted's ten tries, a server gets about ten
            // seconds to come up.
            socket.setSoTimeout(1000);
            byte[] data = query.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
            // A 2048-byte buffer; a longer datagram would be cut to this length by receive.
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            try {
                socket.receive(answer);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        }
    }

    /** Asks until the server, started on its own thread, answers. */
    private static String askStarted(int port, String query) throws IOException {
        // A datagram sent before the server has bound its port is lost, so the query is repeated;
        // each miss costs the one-second timeout, and after ten misses the method gives up with
        // null.
        for (int i = 0; i < 10; i++) {
            String answer = ask(port, query);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    private static SocketClientRunnable client(int port, List<String> events) {
        SocketClientRunnable client = new SocketClientRunnable("127.0.0.1", port);
        // Each callback appends one string, and onSend adds the reply bytes as text, so replies
        // sit in the same list as connect, disconnect and error.
        client.setCallback(new SocketClientRunnable.Callback() {
            public void onConnect() { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onError() { events.add("error"); }
            public void onSend(byte[] data, int length) { events.add(new String(data, 0, length, StandardCharsets.UTF_8)); }
        });
        return client;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round first runs whatever is queued
        // on the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold when the time runs out.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void ssdpAnswersAnMSearchForDialWithTheWifiAddress() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The responder takes its address from the Wi-Fi connection info, so the LOCATION header
        // must carry this address.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager).setConnectionInfo(info);
        Thread server = new Thread(new SSDPServer(wifiManager));
        server.start();
        try {
            // An M-SEARCH for the DIAL service type, sent to port 1900 on loopback.
            String answer = askStarted(1900, "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: urn:dial-multiscreen-org:service:dial:1\r\n\r\n");
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n"));
            // Port 8008 and the path come from the responder; only the address is set by the test.
            assertTrue(answer, answer.contains("LOCATION: http://192.168.1.20:8008/ssdp/device-desc.xml\n"));
        } finally {
            server.interrupt();
            server.join();
        }
    }

    @Test
    public void discoveryAnswersAMatchingQueryAndIgnoresOthers() throws Exception {
        // The second and third arguments are matched against the query's n and t fields; the name,
        // address and status come back in the device object.
        DiscoveryServer discovery = new DiscoveryServer("Living room", "brand", "screen", 7, "10.1.2.3");
        discovery.setStatus("idle");
        Thread server = new Thread(discovery);
        server.start();
        try {
            JSONObject device = new JSONObject(askStarted(3546, "{\"discover\":[{\"n\":\"brand\",\"t\":\"screen\"}]}"))
                    .getJSONObject("device");
            assertEquals("Living room", device.getString("name"));
            assertEquals("10.1.2.3", device.getString("i"));
            assertEquals("idle", device.getString("s"));
            // A query that does not match gets no reply at all, so ask waits its full second and
            // returns null; one wrong field is enough for the query to be ignored.
            assertEquals(null, ask(3546, "{\"discover\":[{\"n\":\"other\"}]}"));
            assertEquals(null, ask(3546, "{\"discover\":[{\"n\":\"brand\",\"t\":\"speaker\"}]}"));
            assertEquals(null, ask(3546, "{\"discover\":[{\"n\":\"other\",\"t\":\"screen\"}]}"));
        } finally {
            server.interrupt();
            server.join();
        }
    }

    @Test
    public void udpSendDeliversItsMessage() throws IOException {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            socket.setSoTimeout(2000);
            // run is called on this thread, so the datagram goes out before receive starts; the
            // bound socket holds it until then.
            new UDPSend(LOOPBACK, socket.getLocalPort(), "ping").run();
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            socket.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void socketClientSendsQueuedMessagesAndReportsEachReply() throws Exception {
        List<String> events = new ArrayList<>();
        try (ServerSocket echo = new ServerSocket(0, 1, LOOPBACK)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    InputStream input = socket.getInputStream();
                    OutputStream output = socket.getOutputStream();
                    byte[] buffer = new byte[64];
                    int read;
                    // Echoes each chunk it reads, prefixed with ok:, until the client closes and
                    // read returns -1.
                    while ((read = input.read(buffer)) > 0) {
                        output.write(("ok:" + new String(buffer, 0, read, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // fail here only ends the peer thread; the test thread then times out in
                    // waitFor.
                    fail(e.toString());
                }
            });
            peer.start();
            SocketClientRunnable client = client(echo.getLocalPort(), events);
            new Thread(client).start();
            // send may be called before the client has connected; the test expects the message to
            // be queued and sent once it connects.
            client.send("hello".getBytes(StandardCharsets.UTF_8));
            // Two events expected: connect, then the echo of hello.
            waitFor(() -> events.size() == 2);
            assertEquals("connect", events.get(0));
            assertEquals("ok:hello", events.get(1));
            assertTrue(client.isConnected());
            client.send("again".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> events.size() == 3);
            assertEquals("ok:again", events.get(2));

            // The peer's loop ends only when the connection closes, so peer.join returning shows
            // that stop closed the socket.
            client.stop();
            waitFor(() -> events.size() == 4);
            assertEquals("disconnect", events.get(3));
            peer.join();
        }
    }

    @Test
    public void socketClientReportsAFailedConnect() throws Exception {
        int closedPort;
        // Binding and then closing at once leaves a port that nobody listens on, so the client's
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> events = new ArrayList<>();
        // run is called on the test thread, so the failed connect is reported before waitFor
        // starts.
        client(closedPort, events).run();
        waitFor(() -> events.size() == 1);
        assertEquals("error", events.get(0));
    }

    @Test
    public void socketClientEndsWhenThePeerClosesAndStopsWhileWaitingForAReply() throws Exception {
        List<String> events = new ArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0, 2, LOOPBACK)) {
            Thread peer = new Thread(() -> {
                byte[] buffer = new byte[64];
                // The first connection gets one reply and is closed; the second gets none.
                try (Socket first = server.accept()) {
                    // Reads one message, answers bye, and closes the socket, which the client sees
                    // as the peer ending the connection.
                    first.getInputStream().read(buffer);
                    first.getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    fail(e.toString());
                }
                // Lets the test send again only after the first socket has closed.
                closed.countDown();
                try (Socket second = server.accept()) {
                    InputStream input = second.getInputStream();
                    input.read(buffer);
                    asked.countDown();
                    // Keeps the second connection open without replying until the client closes
                    // it.
                    while (input.read(buffer) >= 0) { }
                } catch (IOException e) {
                    fail(e.toString());
                }
            });
            peer.start();
            SocketClientRunnable client = client(server.getLocalPort(), events);
            new Thread(client).start();
            client.send("hello".getBytes(StandardCharsets.UTF_8));
            assertTrue(closed.await(5, TimeUnit.SECONDS));
            // Sent after the peer has closed, so no reply comes and the client reports disconnect
            // instead.
            client.send("again".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> events.contains("disconnect"));
            // The late message adds no event of its own.
            assertEquals(List.of("connect", "bye", "disconnect"), events);

            events.clear();
            SocketClientRunnable waiting = client(server.getLocalPort(), events);
            new Thread(waiting).start();
            waiting.send("hello".getBytes(StandardCharsets.UTF_8));
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // stop runs on a daemon thread so that a stop which blocks cannot keep the JVM alive;
            // the five-second join then shows that stop returned while the client was waiting for
            // a reply.
            Thread stopping = new Thread(waiting::stop);
            stopping.setDaemon(true);
            stopping.start();
            stopping.join(5000);
            assertFalse(stopping.isAlive());
            waitFor(() -> events.contains("disconnect"));
            peer.join();
        }
    }
}
