package nl.torvilio.wifi;

import android.net.wifi.WifiManager;

import java.util.Locale;

public class WifiHelper {

    /**
     * The Wi-Fi address as dotted text, e.g. "192.168.1.20"; WifiInfo keeps it low byte first.
     */
    public static String getIPAddress(WifiManager wifiManager) {
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
