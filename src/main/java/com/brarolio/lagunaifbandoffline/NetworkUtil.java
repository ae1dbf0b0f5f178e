/*
 * Reports whether any network interface is up and is not loopback; a SocketException while listing
 * interfaces counts as no network.
 */
package com.brarolio.lagunaifbandoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
