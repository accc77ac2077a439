/*
 * Logs in and out against a service by posting an XML document through a ServiceConnection, with
 * the method name formed from the prefix plus ":login" or ":logout". Fields that are null are left
 * out of the request. A login reply must have an "authorization" root, from which the user ID,
 * kenmerk and tijdelijkWachtwoord are read; a logout reply must have an "OK" root. The session
 * token is not touched here: ServiceConnection copies it to and from the inherited session field
 * around each post.
 */
package nl.torvilio.service;

import nl.torvilio.utils.DeviceUtils;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;

public class DefaultServiceAuthentication extends ServiceAuthentication {
    public String version;
    public String username;
    public String password;
    public String database;
    public boolean storePassword;
    public String kenmerk;
    /**
     * Given defaults, so deviceType and deviceName are sent unless set to null.
     */
    public String deviceType = "android";
    public String deviceName = DeviceUtils.getDeviceName();
    public String deviceCode;
    public boolean tijdelijkWachtwoord;
    /**
     * Stays 0 until authenticate succeeds.
     */
    private int userID;
    private static final String INVALID_RESPONSE = "Invalid response!";
    private final String prefix;

    public DefaultServiceAuthentication(String prefix) {
        this.prefix = prefix;
    }

    public int userID() {
        return userID;
    }

    public void authenticate(ServiceConnection connection) throws ServiceConnectionException {
        XMLDocument doc = new XMLDocument();
        XMLElement post = doc.createElement("credentials");
        doc.appendChild(post);
        if (version != null)
            post.setElementText("version", version);
        if (database != null)
            post.setElementText("database", database);
        if (username != null)
            post.setElementText("username", username);
        if (password != null)
            post.setElementText("password", password);
        if (deviceCode != null)
            post.setElementText("devicecode", deviceCode);
        if (deviceType != null)
            post.setElementText("devicetype", deviceType);
        if (deviceName != null)
            post.setElementText("devicename", deviceName);
        // A 401 to this post outside an automatic re-login makes ServiceConnection call
        // authenticate once more, and that nested attempt throws on a further 401.
        ServiceResponse response = connection.post(prefix + ":login", doc);
        XMLDocument ret = response.getXML();
        // getXML returns null unless the reply's content type is exactly the UTF-8 XML type, so
        // other replies are rejected here as invalid.
        if ((ret == null) || (ret.documentElement() == null) || !ret.documentElement().name().equals("authorization")) {
            throw new ServiceConnectionException(INVALID_RESPONSE);
        }
        // Non-numeric userID text throws NumberFormatException rather than
        // ServiceConnectionException.
        userID = Integer.parseInt(ret.documentElement().getElementText("userID"));
        kenmerk = ret.documentElement().getElementText("custom/kenmerk");
        // True only when the text is exactly "J"; "j" or "Y" give false.
        tijdelijkWachtwoord = ret.documentElement().getElementText("custom/gebruiker/tijdelijkwachtwoord").equals("J");
    }

    public void logout(ServiceConnection connection) throws ServiceConnectionException {
        XMLDocument doc = new XMLDocument();
        XMLElement post = doc.createElement("logout");
        doc.appendChild(post);
        if (deviceCode != null)
            post.setElementText("devicecode", deviceCode);
        if (deviceType != null)
            post.setElementText("devicetype", deviceType);
        if (deviceName != null)
            post.setElementText("devicename", deviceName);
        ServiceResponse response = connection.post(prefix + ":logout", doc);
        XMLDocument ret = response.getXML();
        if ((ret == null) || (ret.documentElement() == null) || !ret.documentElement().name().equals("OK")) {
            throw new ServiceConnectionException(INVALID_RESPONSE);
        }
    }
}
