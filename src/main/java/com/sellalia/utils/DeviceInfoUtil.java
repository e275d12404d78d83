/*
 * The four telephony getters share one pattern: they fetch TelephonyManager through telephony(),
 * pass the answer through valueOf(), and catch RuntimeException, so a null answer and a thrown
 * exception both become "". IP and MAC addresses come from the NetworkInterface list, and
 * getMacAddress2 falls back to getMacAddress. The battery level is read from the last battery
 * broadcast the system kept.
 */
package com.sellalia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts the login packets carry (IMEI, IMSI, ICCID, line number, IP and MAC address,
 * battery level) and the network check made before each request. A value the device does not
 * give, for want of a permission or hardware, comes back as "".
 */
public class DeviceInfoUtil {

    /**
     * No connectivity service, or no active network, counts as offline; a network that exists but
     * is not connected also returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // A missing phone-state permission surfaces as SecurityException, which is a
        // RuntimeException, so it lands in the catch; so does a null TelephonyManager.
        try {
            return valueOf(telephony(context).getDeviceId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSubscriberId(Context context) {
        try {
            return valueOf(telephony(context).getSubscriberId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimSerialNumber(Context context) {
        try {
            return valueOf(telephony(context).getSimSerialNumber());
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getLine1Number(Context context) {
        try {
            return valueOf(telephony(context).getLine1Number());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getIpAddress() {
        // IPv4 is the default family.
        return getIpAddress(true);
    }

    /**
     * The first non-loopback address of an interface that is up: IPv4 when useIpv4, else IPv6.
     */
    public static String getIpAddress(boolean useIpv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Comparing instanceof with useIpv4 picks the family: true accepts only
                    // Inet4Address, false accepts every other address, that is IPv6.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIpv4) {
                        String host = address.getHostAddress();
                        int scope = host.indexOf('%');
                        // IPv6 text can carry a zone after '%', e.g. "fe80::1%wlan0" is cut to
                        // "fe80::1".
                        return scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, including a null enumeration passed to
            // Collections.list, is logged and yields "".
            DebugLog.logError(e.toString());
        }
        return "";
    }

    /**
     * The Wi-Fi MAC address as WifiManager reports it.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            // The application context is used so the WifiManager holds no reference to an
            // activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // A null WifiManager throws NullPointerException, which the catch turns into "".
            return info == null ? "" : valueOf(info.getMacAddress());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The MAC address of the wlan0 interface, which newer systems no longer give through
     * WifiManager; WifiManager's answer when there is no such interface.
     */
    public static String getMacAddress2(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // getHardwareAddress may give null, for example without access; that case falls
            // through to the WifiManager answer.
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    if (text.length() > 0) {
                        text.append(':');
                    }
                    // Each byte is printed as two upper-case hex digits, and a negative byte
                    // prints unsigned, e.g. bytes 0x0A and 0xFF give "0A:FF".
                    text.append(String.format("%02X", b));
                }
                return text.toString();
            }
        } catch (Exception e) {
            DebugLog.logError(e.toString());
        }
        // Reached when there is no wlan0, no usable address, or an exception.
        return getMacAddress(context);
    }

    /**
     * Battery charge in percent, e.g. "85".
     */
    public static String getBatteryLevel(Context context) {
        // A null receiver registers nothing and only returns the sticky battery broadcast, or null
        // when none has been sent.
        Intent battery = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras read as -1, and a zero scale is rejected before the division; e.g. level
        // 170 on scale 200 gives 17000 / 200 = "85".
        return level < 0 || scale <= 0 ? "" : String.valueOf(level * 100 / scale);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String valueOf(String text) {
        return text == null ? "" : text;
    }
}
