package dhq.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Port mapping on the local network's Internet gateway through UPnP IGD: finds the gateway by
 * SSDP, then asks its WANIPConnection (or WANPPPConnection) service over SOAP.
 */
public class UPnP {

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int TIMEOUT_MS = 3000;

    private final Protocol protocol;
    private final String internalIP;
    private final int internalPort;
    private final int externalPort;
    private final String description;
    private String controlURL;
    private String serviceType;

    public UPnP(Protocol protocol, String internalIP, int internalPort, int externalPort, String description) {
        this.protocol = protocol;
        this.internalIP = internalIP;
        this.internalPort = internalPort;
        this.externalPort = externalPort;
        this.description = description;
    }

    /** Looks for the gateway and its connection service; true when one answered. */
    public boolean DiscoverService() {
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n\r\n";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] data = search.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String answer = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
                Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(answer);
                if (m.find() && readService(m.group(1)))
                    return true;
            }
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean readService(String location) {
        try {
            String xml = httpRequest(location, null, null);
            Matcher services = Pattern.compile("(?s)<service>(.*?)</service>").matcher(xml);
            while (services.find()) {
                String block = services.group(1);
                String type = tag(block, "serviceType");
                if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:"))) {
                    String control = tag(block, "controlURL");
                    if (control == null)
                        continue;
                    String base = tag(xml, "URLBase");
                    controlURL = new URL(new URL(base != null && !base.isEmpty() ? base : location), control).toString();
                    serviceType = type;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** The gateway's public address, or "" when it doesn't tell. */
    public String GetPublicIP() {
        String reply = soap("GetExternalIPAddress", "");
        String ip = reply == null ? null : tag(reply, "NewExternalIPAddress");
        return ip == null ? "" : ip;
    }

    public boolean AddPortMapping() {
        return soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                + "<NewProtocol>" + protocol.name() + "</NewProtocol>"
                + "<NewInternalPort>" + internalPort + "</NewInternalPort>"
                + "<NewInternalClient>" + xmlEscape(internalIP) + "</NewInternalClient>"
                + "<NewEnabled>1</NewEnabled>"
                + "<NewPortMappingDescription>" + xmlEscape(description) + "</NewPortMappingDescription>"
                + "<NewLeaseDuration>0</NewLeaseDuration>") != null;
    }

    public boolean DeletePortMapping() {
        return soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                + "<NewProtocol>" + protocol.name() + "</NewProtocol>") != null;
    }

    /** Sends one SOAP action to the service; its reply, or null when it failed. */
    private String soap(String action, String arguments) {
        if (controlURL == null)
            return null;
        String body = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            return httpRequest(controlURL, "\"" + serviceType + "#" + action + "\"", body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String httpRequest(String url, String soapAction, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", soapAction);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0)
                    result.write(buffer, 0, read);
                return result.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("(?s)<(?:\\w+:)?" + name + ">(.*?)</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String xmlEscape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
