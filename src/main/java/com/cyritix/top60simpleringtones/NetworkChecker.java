package com.cyritix.top60simpleringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/*
* Tells whether the device is on a network: some network interface other than loopback is up and
* has an address.
*/
public final class NetworkChecker {

    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements())
                    return true;
            }
        } catch (SocketException | NullPointerException e) {
        }
        return false;
    }
}
