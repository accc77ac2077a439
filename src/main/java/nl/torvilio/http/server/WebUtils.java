package nl.torvilio.http.server;

import java.io.Closeable;
import java.io.IOException;

public class WebUtils {

    /**
     * Closes a socket or stream, ignoring null and any error on closing.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
