// Viewer stand-in: a remote viewer that logs on to the account server stand-in and talks to a camera through the hub stand-in.
package standin.hub;

import com.github.signalr4j.client.NullLogger;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.LongPollingTransport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.webrtc.PeerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects as source=viewer with an account's session, sends the camera JSON messages
 * (SendMessageToCamera: the camera gets NewMessage(camID, this viewer's id, json)) and collects
 * the JSON that the camera sends back with SendMessageToViewer.
 */
public class Viewer implements AutoCloseable {
    private final HubConnection connection;
    private final HubProxy hub;
    private final List<String> history = new ArrayList<>();   // every payload received, in order
    private final List<String> unread = new ArrayList<>();
    private final List<String> iceUfrags = new ArrayList<>();   // of the offers sent: the camera's connections to this viewer
    private static final AtomicInteger offers = new AtomicInteger();

    /** Logs on with the account server's API at baseUrl ("http://localhost:8765") and connects to its hub. */
    public static Viewer connect(String baseUrl, String user, String password) throws Exception {
        return new Viewer(baseUrl, logOn(baseUrl, user, password));
    }

    /** The session id that the account server's log-on call answers. */
    public static String logOn(String baseUrl, String user, String password) throws IOException {
        URL url = new URL(baseUrl + "/api/logon?username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        String reply;
        try (InputStream in = c.getInputStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("<P>RETURN_SESSIONID=([^<]*)</P>").matcher(reply);
        if (!m.find()) throw new IOException("log-on refused: " + reply);
        return m.group(1);
    }

    public Viewer(String baseUrl, String sesID) throws Exception {
        connection = new HubConnection(baseUrl + "/PersistentConn/" + HubHandler.HUB,
                "sesID=" + URLEncoder.encode(sesID, StandardCharsets.UTF_8) + "&source=viewer", false, new NullLogger());
        hub = connection.createHubProxy(HubHandler.HUB);
        hub.subscribe("NewMessage").addReceivedHandler((JsonElement[] args) -> {
            synchronized (this) {
                String json = args[2].getAsString();
                history.add(json);
                unread.add(json);
                notifyAll();
            }
        });
        connection.start(new LongPollingTransport(new NullLogger())).get(20, TimeUnit.SECONDS);
    }

    /** This viewer's id: the viewerID that the camera answers to. */
    public String id() {
        return connection.getConnectionId();
    }

    /** Sends a JSON message to the camera; answers the hub's code (0 sent, 2 camera offline, 5 no such camera, 7 not the account's camera, 8 session invalid). */
    public int send(String camID, String json) throws Exception {
        return Integer.parseInt(hub.invoke(String.class, "SendMessageToCamera", camID, json).get(20, TimeUnit.SECONDS));
    }

    /** Sends {"type":"offer","sdp":sdp}. */
    public int sendOffer(String camID, String sdp) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("type", "offer");
        o.addProperty("sdp", sdp);
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        while (m.find()) iceUfrags.add(m.group(1));
        return send(camID, o.toString());
    }

    /** Sends {"type":"candidate","label":"n","id":sdpMid,"candidate":candidate}. */
    public int sendCandidate(String camID, String sdpMid, int label, String candidate) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("type", "candidate");
        o.addProperty("label", Integer.toString(label));
        o.addProperty("id", sdpMid);
        o.addProperty("candidate", candidate);
        return send(camID, o.toString());
    }

    /** Sends {"type":type} plus the given name, value pairs. */
    public int sendType(String camID, String type, String... namesAndValues) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) o.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        return send(camID, o.toString());
    }

    /** The next unread message from the camera, or null after the timeout. */
    public synchronized String next(long timeoutMillis) throws InterruptedException {
        return await(null, timeoutMillis);
    }

    /** The first unread message whose "type" is the given one (others stay unread), or null after the timeout. */
    public synchronized String await(String type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (int i = 0; i < unread.size(); i++) {
                if (type == null || type.equals(typeOf(unread.get(i)))) return unread.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Every message received so far, read or not. */
    public synchronized List<String> history() {
        return new ArrayList<>(history);
    }

    /** The "type" of a JSON message, or null. */
    public static String typeOf(String json) {
        try {
            JsonElement e = new JsonParser().parse(json);
            return e.isJsonObject() && e.getAsJsonObject().has("type") ? e.getAsJsonObject().get("type").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A small SDP offer with an audio, a video and a data section, as a browser makes one to receive (ICE user fragments of its own). */
    public static String sampleOffer() {
        String s = "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0 1 2\r\na=msid-semantic: WMS\r\n";
        String[][] sections = {{"audio", "9 UDP/TLS/RTP/SAVPF 111", "a=rtpmap:111 opus/48000/2\r\n"},
                {"video", "9 UDP/TLS/RTP/SAVPF 96", "a=rtpmap:96 H264/90000\r\n"},
                {"application", "9 UDP/DTLS/SCTP webrtc-datachannel", "a=sctp-port:5000\r\n"}};
        int n = offers.incrementAndGet();
        for (int i = 0; i < sections.length; i++) {
            s += "m=" + sections[i][0] + " " + sections[i][1] + "\r\nc=IN IP4 0.0.0.0\r\n"
                    + "a=ice-ufrag:vw" + n + "x" + i + "\r\na=ice-pwd:viewerstandinpassword00" + i + "\r\n"
                    + "a=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\n"
                    + "a=setup:actpass\r\na=mid:" + i + "\r\n" + (i < 2 ? "a=recvonly\r\na=rtcp-mux\r\n" : "") + sections[i][2];
        }
        return s;
    }

    @Override
    public void close() {
        for (String ufrag : iceUfrags) PeerConnection.remoteClosed(ufrag);   // the viewer's side of its peer connections closes
        // signalr4j's stop can deadlock on its own locks when a poll is pending: stop on a daemon thread, wait 5 s.
        Thread stop = new Thread(connection::stop, "viewer-close");
        stop.setDaemon(true);
        stop.start();
        try {
            stop.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
