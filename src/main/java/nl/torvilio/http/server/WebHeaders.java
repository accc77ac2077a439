package nl.torvilio.http.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Header names mapped to values; names match without regard to case, so "CONTENT-TYPE" finds
 * "Content-Type".
 */
public class WebHeaders extends TreeMap<String, String> {

    public WebHeaders() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public boolean has(String name) {
        return containsKey(name);
    }

    public void add(String name, String value) {
        put(name, value);
    }

    /**
     * Dates are written as HTTP dates, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    public void add(String name, Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        put(name, format.format(date));
    }
}
