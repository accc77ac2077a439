package nl.torvilio.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The IPv4 address of the wired interface (eth…), or null when there is none.
     */
    public static InetAddress getLanAddress() {
        return getAddress("eth");
    }

    /**
     * The IPv4 address of the wireless interface (wlan…), or null when there is none.
     */
    public static InetAddress getWlanAddress() {
        return getAddress("wlan");
    }

    private static InetAddress getAddress(String interfacePrefix) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && networkInterface.getName().startsWith(interfacePrefix)) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        return null;
    }
}
