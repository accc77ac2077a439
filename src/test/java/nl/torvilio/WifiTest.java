/*
 * Drives WifiStateMachine under Robolectric. The test fakes a connected Wi-Fi network in the
 * shadow WifiManager and ConnectivityManager, then sends Wi-Fi, access point and connectivity
 * broadcasts and records each mode and state pair the listener reports. Every broadcast is
 * followed by idling the main looper, so receivers have run before the next step. The final list
 * shows which broadcasts produced a change.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.wifi.WifiStateMachine;

/** L10: WifiStateMachine derives mode and state from Wi-Fi, access point and network broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling runs the work queued on the main looper, so registered receivers have handled the
        // intent before broadcast returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo wifiNetwork(NetworkInfo.State state) {
        // The detailed state follows the coarse one: CONNECTED maps to CONNECTED, and anything
        // else maps to CONNECTING.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING;
        return ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void listenersHearModeAndStateChangesFromTheBroadcasts() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is set before the machine is fetched, so enabling it at once
        // reports WIFI ENABLED.
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork(NetworkInfo.State.CONNECTED));

        WifiStateMachine machine = WifiStateMachine.getInstance(context);
        List<String> heard = new ArrayList<>();
        machine.addListener((mode, state) ->
                heard.add(WifiStateMachine.getModeString(mode) + " " + WifiStateMachine.getStateString(state)));
        machine.enable();
        assertEquals("WIFI ENABLED", heard.get(0));
        // The expected SSID carries surrounding quotes, though the shadow was given plain Home.
        assertEquals("\"Home\"", machine.getSSID());
        machine.openNetwork("Office", "secret");
        // openNetwork stores a configuration with the SSID in quotes and WPA-PSK key management,
        // since a password is given.
        WifiConfiguration office = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", office.SSID);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        broadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifiNetwork(NetworkInfo.State.CONNECTING)));
        broadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", wifiNetwork(NetworkInfo.State.CONNECTED)));
        // After CONNECTING and CONNECTED, the connectivity broadcast moves the state on to READY.
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // A repeated broadcast with the same values stays silent.
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The access point broadcast switches the mode, heard as AP ENABLED.
        broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra(WifiManager.EXTRA_WIFI_STATE, 13));
        // Disabling Wi-Fi while in AP mode adds no entry, and the mode stays MODE_AP.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(List.of("WIFI ENABLED", "WIFI CONNECTING", "WIFI CONNECTED", "WIFI READY", "AP ENABLED"), heard);
        assertEquals(WifiStateMachine.MODE_AP, machine.getMode());
        machine.disable();
    }
}
