package nl.torvilio.http.server;

import java.net.SocketException;

/** Signals that an I/O exception has occurred. */

public class WebSocketException extends SocketException {}
