/*
 * Runs ServiceConnection against a JDK HttpServer on a free local port that answers by the
 * XE_METHOD header. The methods are echo, an empty 204, a 400 with an error document, a login that
 * hands out session-1 for the right password, and logout; any other method is answered only for
 * that session. Each request is recorded as method, session and body, so tests can check the
 * sequence of calls a single post makes, including the login and retry that
 * DefaultServiceAuthentication adds after a 401. A new server is started and stopped around each
 * test.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.service.DefaultServiceAuthentication;
import nl.torvilio.service.ServiceConnection;
import nl.torvilio.service.ServiceConnectionException;
import nl.torvilio.service.ServiceResponse;
import nl.torvilio.xml.XMLDocument;

/** L4: ServiceConnection and DefaultServiceAuthentication against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private HttpServer server;
    /** Each request: its XE_METHOD, XE_SESSION and body. */
    private final List<String[]> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches by path prefix, so every request under /service goes to answer.
        server.createContext("/service", this::answer);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("XE_METHOD");
        String session = exchange.getRequestHeaders().getFirst("XE_SESSION");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new String[] {method, session, body});
        int status = 200;
        String reply = "";
        // Switching on a null string throws NullPointerException, so every request is expected to
        // carry XE_METHOD.
        switch (method) {
            case "app:echo":
                reply = "<echo/>";
                break;
            case "app:nothing":
                status = 204;
                break;
            case "app:fail":
                status = 400;
                // The ID, exception and message elements become the exception's id, name and text
                // on the client side.
                reply = "<error><ID>7</ID><exception>EBoxTest</exception><message>Went wrong</message></error>";
                break;
            case "app:login":
                if (body.contains("<password>secret</password>")) {
                    // The session comes back as a response header, and later requests must send it
                    // back as XE_SESSION.
                    exchange.getResponseHeaders().set("XE_SESSION", "session-1");
                    // userID 42, kenmerk K1 and tijdelijkwachtwoord J appear on the authentication
                    // as 42, K1 and true.
                    reply = "<authorization><userID>42</userID><custom><kenmerk>K1</kenmerk>"
                            + "<gebruiker><tijdelijkwachtwoord>J</tijdelijkwachtwoord></gebruiker></custom></authorization>";
                } else {
                    status = 401;
                }
                break;
            case "app:logout":
                reply = "<OK/>";
                break;
            default:
                // Only a logged-in session may call anything else.
                if (!"session-1".equals(session)) {
                    status = 401;
                } else {
                    exchange.getResponseHeaders().set("XE_SESSION", "session-1");
                    reply = "<secret/>";
                }
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // For HttpServer, -1 means no body and 0 would mean a chunked body of unknown length, so
        // both the 204 and an empty reply use -1; otherwise the exact byte count is sent.
        exchange.sendResponseHeaders(status, status == 204 ? -1 : data.length == 0 ? -1 : data.length);
        // Closing the body stream completes the exchange; writing an empty array adds nothing.
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    /**
     * A fresh connection with no authentication, aimed at this test's server port.
     */
    private ServiceConnection connection() {
        ServiceConnection connection = new ServiceConnection();
        connection.host = "127.0.0.1";
        connection.port = server.getAddress().getPort();
        connection.path = "/service";
        return connection;
    }

    /**
     * A document with one empty element of the given name, which ends up at the end of the request
     * body.
     */
    private static XMLDocument request(String name) {
        XMLDocument doc = new XMLDocument();
        doc.appendChild(doc.createElement(name));
        return doc;
    }

    @Test
    public void postSendsTheMethodAndBodyAndReadsTheXmlReply() throws ServiceConnectionException {
        ServiceResponse response = connection().post("app:echo", request("echo"));
        assertEquals("echo", response.getXML().documentElement().name());
        assertEquals("app:echo", requests.get(0)[0]);
        // endsWith rather than equals, since the body may carry a declaration before the element.
        assertTrue(requests.get(0)[2].endsWith("<echo/>"));
        // A 204 with no body gives a null response rather than an empty document.
        assertNull(connection().post("app:nothing", request("nothing")));
    }

    @Test
    public void aBadRequestThrowsTheServersError() {
        try {
            connection().post("app:fail", request("fail"));
            fail();
        } catch (ServiceConnectionException e) {
            assertEquals(7, e.getID());
            assertEquals("EBoxTest", e.getName());
            assertEquals("Went wrong", e.getText());
        }
    }

    @Test
    public void unauthorizedLogsInOnceAndRetriesWithTheSession() throws ServiceConnectionException {
        ServiceConnection connection = connection();
        try {
            connection.post("app:secret", request("secret"));
            fail();
        } catch (ServiceConnectionException e) {
            // With no authentication set, the 401 ends in this error and no login is attempted.
            assertEquals("Authentication unsupported!", e.getText());
        }

        DefaultServiceAuthentication authentication = new DefaultServiceAuthentication("app");
        authentication.username = "ann";
        authentication.password = "secret";
        connection.authentication = authentication;
        assertEquals("secret", connection.post("app:secret", request("secret")).getXML().documentElement().name());
        // Request 1 is this post's refused first try, 2 is the login it triggers, and 3 is the
        // retry carrying the new session.
        assertEquals("app:login", requests.get(2)[0]);
        assertTrue(requests.get(2)[2].contains("<username>ann</username>"));
        assertEquals("session-1", requests.get(3)[1]);
        assertEquals(42, authentication.userID());
        assertEquals("K1", authentication.kenmerk);
        assertTrue(authentication.tijdelijkWachtwoord);

        authentication.logout(connection);
        // logout posts through the same connection as the fifth request.
        assertEquals("app:logout", requests.get(4)[0]);
    }

    @Test
    public void aRefusedLoginThrowsInsteadOfLoggingInAgain() {
        ServiceConnection connection = connection();
        DefaultServiceAuthentication authentication = new DefaultServiceAuthentication("app");
        authentication.password = "wrong";
        connection.authentication = authentication;
        try {
            connection.post("app:secret", request("secret"));
            fail();
        } catch (ServiceConnectionException e) {
            // The refused login also gets a 401, and the connection stops there instead of logging
            // in again, so only the first try and the login were sent.
            assertEquals("Authentication required!", e.getText());
            assertEquals(2, requests.size());
        }
    }
}
