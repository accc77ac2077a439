/*
 * Tracks Android wifi, access-point and network connectivity through system broadcasts and folds
 * them into one mode/state pair that registered listeners receive. Broadcast receivers store raw
 * inputs in fields: wifi state, access point state, network state, supplicant state and a
 * connectivity flag. When a value changes, the receiver calls adjustModeState, which recomputes
 * mode and state and notifies listeners only if either differs. enable must run before any
 * broadcasts are handled: it takes a wifi lock, re-reads wifi and access point state and registers
 * the receivers, and disable unregisters them and releases the lock. The class also exposes the
 * current IP and SSID, adds or enables networks and keeps the latest scan results.
 */
package nl.torvilio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.network.NetworkUtils;

/*
 * Mode Machine
 * 
 * WIFI_AP_STATE_CHANGED ---|
 *                          |--> Instance --> Mode machine listeners
 * WIFI_STATE_CHANGED ------/
 * 
 *                                                  (Supplicant)                
 * STATE_CHANGE --------------.
 *                            /--> Instance --> (Internal State)
 * CONNECTIVITY_CHANGE ------'                         ||
 *                                                     \/  
 * ConnectivityManager ---> Instance --> State machine listeners
 * 
 */
public class WifiStateMachine {
    private final String TAG = WifiStateMachine.class.getSimpleName();

    /**
     * Shared instance, created lazily by getInstance, so the context given on the first call is
     * the one kept for its lifetime.
     */
    private static WifiStateMachine wifiStateMachine;

    private final Context context;

    private final WifiManager wifiManager;
    private final WifiApManager wifiApManager;
    private final ConnectivityManager connectivityManager;

    /**
     * Holds a lock only between enable and disable. disable releases it and sets it back to null.
     */
    private WifiManager.WifiLock wifiLock;

    public static final int MODE_NONE = 0;

    public static final int MODE_WIFI = 1;

    public static final int MODE_AP = 2;

    public static final int MODE_LAN = 3;

    /**
     * Derived mode, and below it the derived state. adjustModeState compares them with freshly
     * computed values, so listeners hear only real changes.
     */
    private int mode = MODE_NONE;

    /**
     * Last raw WifiManager state, set by the constructor, by enable and by mWifiStateReceiver.
     */
    private int wifiState;

    /**
     * Last raw access point state from WifiApManager, set by the constructor, by enable and by
     * mWifiApStateReceiver.
     */
    private int wifiApState;

    public static final int STATE_NONE = 0;

    public static final int STATE_DISABLED = 1;

    public static final int STATE_DISABLING = 2;

    public static final int STATE_ENABLING = 3;

    public static final int STATE_ENABLED = 4;

    public static final int STATE_DISCONNECTED = 5;

    public static final int STATE_DISCONNECTING = 6;

    public static final int STATE_CONNECTING = 7;

    public static final int STATE_CONNECTED = 8;

    public static final int STATE_READY = 9;

    public static final int STATE_SUSPENDED = 10;

    public static final int STATE_ERROR = 11;

    private int state = STATE_NONE;

    /**
     * Network state from the wifi STATE_CHANGE broadcast. It starts as UNKNOWN, which matches none
     * of the branches in adjustModeState, so enabled wifi then reports plain STATE_ENABLED.
     */
    private NetworkInfo.State networkState;

    private SupplicantState supplicantState;

    /**
     * True when the last supplicant broadcast carried a supplicantError extra of 1.
     * adjustModeState only logs it, and the derived state is unchanged.
     */
    private boolean supplicantStateError;

    /**
     * True when ConnectivityManager's active network reports connected. It is what lifts
     * STATE_CONNECTED to STATE_READY.
     */
    private boolean connectivityState;

    /**
     * Guards enable and disable so receivers are registered and unregistered at most once per
     * cycle.
     */
    private boolean enabled;

    private boolean scanning;

    private List<Listener> listeners;

    /**
     * Stays null until the first scan results broadcast arrives after enable.
     */
    private List<ScanResult> lastScanResults;

    public static WifiStateMachine getInstance(Context context) {
        if (null == wifiStateMachine) wifiStateMachine = new WifiStateMachine(context);
        return wifiStateMachine;
    }

    private WifiStateMachine(Context context) {
        networkState = NetworkInfo.State.UNKNOWN;
        supplicantState = SupplicantState.INVALID;

        this.context = context;

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiApManager = new WifiApManager(this.context);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        listeners = new ArrayList<Listener>();

        // Reads the starting state so getMode and getState are meaningful before enable. The
        // listener list is still empty here, so adjustModeState notifies nobody.
        wifiState = wifiManager.getWifiState();
        wifiApState = wifiApManager.getWifiApState();

        adjustModeState();
    }

    public int getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    /**
     * Rebuilds mode and state from the stored raw inputs. For example, wifi ENABLED with
     * networkState CONNECTED and connectivityState true gives MODE_WIFI and STATE_READY. With
     * connectivityState false, the same inputs give MODE_WIFI and STATE_CONNECTED.
     */
    private void adjustModeState() {
        int newMode = MODE_NONE;
        int newState = STATE_NONE;

        // With wifi disabled and the access point disabled, the mode depends only on whether a LAN
        // address exists: one gives MODE_LAN/ENABLED, none gives MODE_NONE/DISABLED.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED &&
            wifiApState == WifiApManager.WIFI_AP_STATE_DISABLED) {
            if (null != NetworkUtils.getLanAddress()) {
                newMode = MODE_LAN;
                newState = STATE_ENABLED;
            }
            else {
                newMode = MODE_NONE;
                newState = STATE_DISABLED;
            }
        }

        else {
            // Reached when at least one of wifi or access point is not disabled. The
            // WIFI_STATE_DISABLED case below therefore means the access point is active or
            // changing, which is why it yields MODE_AP.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    newMode = MODE_AP;

                    switch (wifiApState) {
                        case WifiApManager.WIFI_AP_STATE_DISABLING:
                            newState = STATE_DISABLING;
                            break;
                        case WifiApManager.WIFI_AP_STATE_ENABLING:
                            newState = STATE_ENABLING;
                            break;
                        case WifiApManager.WIFI_AP_STATE_ENABLED:
                            newState = STATE_ENABLED;
                            break;
                        // Any other access point state (disabled is handled above) is reported
                        // as MODE_AP with STATE_ERROR.
                        default:
                            newState = STATE_ERROR;
                            break;
                    }

                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    newMode = MODE_WIFI;
                    newState = STATE_DISABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    newMode = MODE_WIFI;
                    newState = STATE_ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    newMode = MODE_WIFI;
                    newState = STATE_ENABLED;

                    if (supplicantStateError) Log.i(TAG, "Authentication Error!");

                    // Network state refines the enabled state. A value not listed, such as the
                    // initial UNKNOWN, leaves STATE_ENABLED in place.
                    if (networkState == NetworkInfo.State.CONNECTING) newState = STATE_CONNECTING;
                    else
                        if (networkState == NetworkInfo.State.CONNECTED) newState = STATE_CONNECTED;
                    else
                        if (networkState == NetworkInfo.State.DISCONNECTING) newState = STATE_DISCONNECTING;
                    else
                        if (networkState == NetworkInfo.State.DISCONNECTED) newState = STATE_DISCONNECTED;
                    else
                        if (networkState == NetworkInfo.State.SUSPENDED) newState = STATE_SUSPENDED;

                    if ((newState == STATE_CONNECTED) && (connectivityState)) newState = STATE_READY;

                    break;
                // Any other wifi state, such as WifiManager.WIFI_STATE_UNKNOWN, is reported as
                // MODE_WIFI with STATE_ERROR.
                default:
                    newMode = MODE_WIFI;
                    newState = STATE_ERROR;
                    break;
            }
        }

        // The pair is compared as a whole, so a mode change with the same state number still
        // notifies listeners.
        if ((newMode != mode) || (newState != state)) {
            mode = newMode;
            state = newState;

            informListeners();
        }
    }

    public void enable() {
        if (!enabled) {
            enabled = true;

            // WIFI_MODE_FULL_HIGH_PERF keeps the radio in high-performance mode while held. The
            // enabled flag ensures each acquire here is matched by exactly one release in disable.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();

            // Re-reads both states because broadcasts received while disabled were not recorded in
            // the fields.
            wifiState = wifiManager.getWifiState();
            wifiApState = wifiApManager.getWifiApState();

            adjustModeState();

            context.registerReceiver(mWifiStateReceiver,
                                     new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            context.registerReceiver(mWifiApStateReceiver,
                                     new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
            context.registerReceiver(mNetworkStateReceiver,
                                     new IntentFilter("android.net.wifi.STATE_CHANGE"));
            context.registerReceiver(mSupplicantConnectionStateReceiver,
                                     new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE"));
            context.registerReceiver(mSupplicantStateReceiver,
                                     new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            context.registerReceiver(mScanResultsReceiver,
                                     new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            context.registerReceiver(mConnectivityStateReceiver,
                                     new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    public void disable() {
        if (enabled) {
            enabled = false;

            // Unregisters every receiver that enable registered. The enabled flag guarantees they
            // are registered, since unregistering an unknown receiver throws
            // IllegalArgumentException.
            context.unregisterReceiver(mConnectivityStateReceiver);
            context.unregisterReceiver(mScanResultsReceiver);
            context.unregisterReceiver(mSupplicantStateReceiver);
            context.unregisterReceiver(mSupplicantConnectionStateReceiver);
            context.unregisterReceiver(mNetworkStateReceiver);
            context.unregisterReceiver(mWifiApStateReceiver);
            context.unregisterReceiver(mWifiStateReceiver);

            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Picks the address source from the current mode: the wlan address for wifi and access point
     * modes, the LAN address for LAN mode. MODE_NONE, or a missing address, returns null.
     */
    public String getIP() {
        String res = null;

        switch (mode) {
            case MODE_WIFI:
            case MODE_AP:
                InetAddress wlanAddr = NetworkUtils.getWlanAddress();
                if (null != wlanAddr) res = wlanAddr.getHostAddress();
                break;
            case MODE_LAN:
                InetAddress lanAddr = NetworkUtils.getLanAddress();
                if (null != lanAddr) res = lanAddr.getHostAddress();
                break;
        }

        return res;
    }

    public String getSSID() {
        String res = null;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null != wifiInfo) res = wifiInfo.getSSID();

        return res;
    }

    public void openNetwork(String SSID, String preSharedKey) {
        WifiConfiguration config = new WifiConfiguration();

        // WifiConfiguration expects plain-text SSIDs and passphrases wrapped in double quotes. For
        // example, SSID home becomes "home" with the quotes included.
        config.SSID = "\"" + SSID + "\"";

        if (null != preSharedKey) config.preSharedKey = "\"" + preSharedKey + "\"";
        config.status = WifiConfiguration.Status.ENABLED;

        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        // A null key makes an open network, using KeyMgmt.NONE. Otherwise WPA-PSK is used, with
        // TKIP and CCMP ciphers and the RSN protocol.
        config.allowedKeyManagement.set(null != preSharedKey ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // addNetwork returns the new network id, or -1 on failure. enableNetwork with true then
        // tries to connect to it and disables the other configured networks.
        int res = wifiManager.addNetwork(config);

        wifiManager.saveConfiguration();

        wifiManager.enableNetwork(res, true);
    }

    /**
     * Passing true asks the system to connect to this network and disable the others. The result
     * is true when the request was accepted.
     */
    public boolean enableNetwork(int networkId) {
        boolean res = false;

        res = wifiManager.enableNetwork(networkId, true);

        return res;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Calls the new listener at once with the current pair, so it does not have to query getMode
     * and getState itself.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        listener.onWifiStateChange(mode, state);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        public void onWifiStateChange(int mode, int state);
    }

    /**
     * Runs synchronously inside adjustModeState. Receivers registered without a handler run on the
     * main thread, so listeners are called there too.
     */
    protected void informListeners() {
        for (Listener l : listeners) {
            l.onWifiStateChange(mode, state);
        }
    }

    public List<ScanResult> getLastScanResults() {
        return lastScanResults;
    }

    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Starts a scan each time the broadcast finds wifi enabled, even when the state itself
            // did not change.
            int newWifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
            if (newWifiState != wifiState) {
                wifiState = newWifiState;

                adjustModeState();
            }

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                scanning = true;
                wifiManager.startScan();
            }
        }
    };

    private final BroadcastReceiver mWifiApStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int newWifiApState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
            // Recomputes only when the access point state actually differs from the stored one.
            if (newWifiApState != wifiApState) {
                wifiApState = newWifiApState;

                adjustModeState();
            }
        }
    };

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // "networkInfo" is the extra key the wifi STATE_CHANGE broadcast uses for its
            // NetworkInfo. Broadcasts without it are ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (null != networkInfo) {
                NetworkInfo.State state = networkInfo.getState();

                if (state != networkState) {
                    networkState = state;

                    adjustModeState();
                }
            }
        }
    };

    private final BroadcastReceiver mSupplicantConnectionStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        }
    };

    private final BroadcastReceiver mSupplicantStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A change in supplicant state also refreshes the error flag. A missing
            // supplicantError extra defaults to -1, which counts as no error.
            SupplicantState state = intent.getParcelableExtra("newState");

            if (state != supplicantState) {
                supplicantState = state;
                supplicantStateError = intent.getIntExtra("supplicantError", -1) == 1;

                adjustModeState();
            }
        }
    };

    private final BroadcastReceiver mScanResultsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Results are logged only while scanning and not yet connected or ready, but they are
            // stored in every case.
            if ((scanning) && (state != STATE_CONNECTED) && (state != STATE_READY)) {
                for (ScanResult result : scanResults) {
                    Log.i(TAG, result.toString());
                }
                Log.i(TAG, "---");
            }

            lastScanResults = scanResults;
        }
    };

    private final BroadcastReceiver mConnectivityStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's contents and asks ConnectivityManager for the active network. A
            // null network counts as not connected.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            boolean newConnectivityState = false;

            if ((networkInfo != null) && (networkInfo.isConnected()))
                newConnectivityState = true;

            if (connectivityState != newConnectivityState) {
                connectivityState = newConnectivityState;

                adjustModeState();
            }
        }
    };

    /**
     * Maps a mode constant to a label for display or logging. Unknown values give "-".
     */
    public static String getModeString(int mode) {
        if (mode == MODE_NONE) return "NONE";
        else if (mode == MODE_WIFI) return "WIFI";
        else if (mode == MODE_AP) return "AP";
        else if (mode == MODE_LAN) return "LAN";
        else return "-";
    }

    /**
     * Maps a state constant to its label. Values outside STATE_NONE to STATE_ERROR give "-".
     */
    public static String getStateString(int state) {
        if (state == STATE_NONE) return "NONE";
        else if (state == STATE_DISABLED) return "DISABLED";
        else if (state == STATE_DISABLING) return "DISABLING";
        else if (state == STATE_ENABLING) return "ENABLING";
        else if (state == STATE_ENABLED) return "ENABLED";
        else if (state == STATE_DISCONNECTED) return "DISCONNECTED";
        else if (state == STATE_DISCONNECTING) return "DISCONNECTING";
        else if (state == STATE_CONNECTING) return "CONNECTING";
        else if (state == STATE_CONNECTED) return "CONNECTED";
        else if (state == STATE_READY) return "READY";
        else if (state == STATE_SUSPENDED) return "SUSPENDED";
        else if (state == STATE_ERROR) return "ERROR";
        else return "-";
    }
}
