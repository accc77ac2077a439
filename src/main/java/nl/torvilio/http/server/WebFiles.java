/*
 * A map from a string key to WebFile, adding nothing to HashMap.
 */
package nl.torvilio.http.server;

import java.util.HashMap;

public class WebFiles extends HashMap<String, WebFile> {
}
