package com.calroro.printservice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells the print server which device asks: its IPv4 address and its make and model.
 */
public class DeviceInfo {

    private static final String LOG_TAG = DeviceInfo.class.getSimpleName();

    public DeviceInfo(Context context) {
    }

    /**
     * The dotted IPv4 address of the first interface that is up and not a loopback, or an empty
     * string when the device has none.
     */
    public String getIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(LOG_TAG, "getIp(): " + e.getMessage());
        }
        return "";
    }

    public String getName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
