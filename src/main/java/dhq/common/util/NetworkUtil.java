package dhq.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

public class NetworkUtil {

    /** Progress of a reachability check that runs on its own thread. */
    public enum CheckHostState {
        CheckBefore, CheckIn, CheckedOK, CheckedFailed
    }

    private static final int TIMEOUT_MS = 8000;

    /**
     * Blocking check that the URL answers with a 2xx or 3xx status. A URL that names a fixed IP
     * address is checked on the app's own host (string API_Host) instead, with the same scheme
     * and path, so no fixed address is ever called.
     */
    public static boolean isUrlAccessible(String urlStr) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            if (isIpLiteral(url.getHost())) {
                String host = LocalResource.getInstance().GetString("API_Host");
                if (TextUtils.isEmpty(host))
                    return false;
                url = new URL(url.getProtocol() + "://" + host + url.getFile());
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static boolean isIpLiteral(String host) {
        return host != null && (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.startsWith("[") || host.indexOf(':') >= 0);
    }

    /** True when the active network is connected and offers internet. */
    public static boolean isInternetAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps != null)
                return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** The device's first non-loopback IPv4 address, or "" when it has none. */
    public static String getLocalIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The hardware address "aa:bb:cc:dd:ee:ff" of the Wi-Fi interface (wlan0), else of the first
     * interface that reports one, or "" when none does.
     */
    public static String getLocalMac(Context context) {
        try {
            String found = "";
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0)
                        sb.append(':');
                    sb.append(String.format("%02x", b & 0xff));
                }
                if ("wlan0".equalsIgnoreCase(nif.getName()))
                    return sb.toString();
                if (found.isEmpty())
                    found = sb.toString();
            }
            return found;
        } catch (Exception e) {
            return "";
        }
    }
}
