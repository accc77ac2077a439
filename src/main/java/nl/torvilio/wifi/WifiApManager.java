package nl.torvilio.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads the access point (tethering) state, which WifiManager does not publish.
 */
public class WifiApManager {

    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;

    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * One of 10 to 13; WIFI_AP_STATE_DISABLED when the device does not tell.
     */
    public int getWifiApState() {
        try {
            return (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
        } catch (Exception e) {
            return WIFI_AP_STATE_DISABLED;
        }
    }
}
