package dhq.service;

import android.text.TextUtils;

import dhq.common.util.LocalResource;

import java.util.HashMap;
import java.util.Map;

/**
 * One CustomFTPSClient per port mode, shared by the upload tasks. The tasks keep choosing between
 * the modes 21 (explicit TLS: AUTH TLS after connecting) and 990 (implicit TLS from the first
 * byte); the port that is really dialled comes from the strings: API_FTPHost may carry the
 * explicit port as "host:port" (21 when absent), API_FTPImplicitPort the implicit one (990 when
 * absent).
 */
public class FTPClientManager {
    public static final int PORT_EXPLICIT = 21;
    public static final int PORT_IMPLICIT = 990;

    private static final Map<Integer, CustomFTPSClient> clients = new HashMap<>();

    public static synchronized CustomFTPSClient getInstance(int port) {
        CustomFTPSClient client = clients.get(port);
        if (client == null) {
            client = new CustomFTPSClient(port == PORT_IMPLICIT);
            clients.put(port, client);
        }
        return client;
    }

    /** The host part of API_FTPHost ("host" or "host:port"). */
    public static String getHost(String ftpHost) {
        if (ftpHost != null && ftpHost.lastIndexOf(':') > 0 && ftpHost.indexOf(':') == ftpHost.lastIndexOf(':')) {
            return ftpHost.substring(0, ftpHost.indexOf(':'));
        }
        return ftpHost;
    }

    /** The port to dial for a port mode (21 or 990); any other value is dialled as it is. */
    public static int getPort(int portMode) {
        if (portMode == PORT_EXPLICIT) {
            String host = LocalResource.getInstance().GetString("API_FTPHost");
            if (host != null && host.lastIndexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
                return parsePort(host.substring(host.indexOf(':') + 1), PORT_EXPLICIT);
            }
            return PORT_EXPLICIT;
        } else if (portMode == PORT_IMPLICIT) {
            return parsePort(LocalResource.getInstance().GetString("API_FTPImplicitPort"), PORT_IMPLICIT);
        }
        return portMode;
    }

    private static int parsePort(String value, int defaultPort) {
        if (TextUtils.isEmpty(value)) {
            return defaultPort;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultPort;
        }
    }
}
