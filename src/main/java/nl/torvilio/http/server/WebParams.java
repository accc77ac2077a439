package nl.torvilio.http.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

public class WebParams extends HashMap<String, String> {

	/**
	 * Decode percent encoded <code>String</code> values.
	 * 
	 * @param str the percent encoded <code>String</code>
	 */
	public static String decodePercent(String str) throws WebException {
		String decoded = null;
		try {
			// "UTF8" is an accepted charset alias, so that catch does not fire in practice. '+'
			// becomes a space, and a malformed % escape makes the request a bad one.
			decoded = URLDecoder.decode(str, "UTF8");
		} catch (UnsupportedEncodingException ignored) {
		} catch (IllegalArgumentException e) {
			throw new WebException(WebStatus.BAD_REQUEST, "Invalid percent escape!", e);
		}
		return decoded;
	}

	public void decode(String str) throws WebException {
		if (str == null) {
			return;
		}

		// Example: "a=1&&b&c=x=y" gives a→"1", b→"", c→"x=y". Empty tokens are skipped, names are
		// trimmed and values are not, and a repeated key keeps its last value.
		StringTokenizer st = new StringTokenizer(str, "&");

		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			int sep = e.indexOf('=');
			if (sep >= 0) {
				put(decodePercent(e.substring(0, sep).trim()),
				    decodePercent(e.substring(sep + 1)));
			} else {
				put(decodePercent(e.trim()), "");
			}
		}
	}
	
	public boolean getBoolean(String key) {
		String val = get(key);
		// Only "1" or "true" in any case counts as true; a missing key is false.
		return (val != null && (val.equals("1") || val.equalsIgnoreCase("true")));
	}
	
	public String getString(String key) {
	    String val = get(key);
	    return (val == null) ? "" : val;
    }
	
	public int getInt(String key, int defValue) {
		String val = get(key);
		if (val == null) { return defValue; }
		
		try {
			// Surrounding spaces, as in " 5", make parsing fail and return defValue.
			return Integer.parseInt(val);
		} catch (NumberFormatException nfe) { }
		return defValue;
	}
}
