// SignalR hub stand-in: hub CamRTCHub at /PersistentConn/CamRTCHub over the classic ASP.NET SignalR protocol (long polling), routing cameras and viewers.
package standin.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints under the hub URL: negotiate, connect, reconnect, poll, send, start, ping, abort.
 * Camera calls: RegisterCameras(long[]), UnRegisterCameras(long[]), UpdateCameraStatus(long, String),
 * SetSignalRProperty(String), SetConnProperty(String, String), SendMessageToViewer(camID, viewerID, json).
 * Viewer call: SendMessageToCamera(camID, json). Both ends receive NewMessage(camID, viewerID, json).
 * Every call answers a code as a string: see the constants.
 */
public class HubHandler implements HttpHandler {
    public static final String HUB = "CamRTCHub";
    public static final int OK = 0, AUTHENTICATION_FAILED = 1, CAMERA_OFFLINE = 2, VIEWER_OFFLINE = 3, SEND_FAILED = 4,
            CAMERA_INVALID = 5, VIEWER_ID_INVALID = 6, PERMISSION_DENIED = 7, SESSION_INVALID = 8;
    static final long POLL_MILLIS = 10_000;          // below the client's 15 s read timeout
    static final long DISCONNECT_MILLIS = 30_000;    // a connection that has not polled for this long is gone

    private static volatile HubHandler current;

    private static final JsonParser PARSER = new JsonParser();
    private final Map<String, Conn> connsById = new ConcurrentHashMap<>();
    private final Map<String, Conn> connsByToken = new ConcurrentHashMap<>();
    private final Map<Long, Conn> cameras = new ConcurrentHashMap<>();   // camera folder id -> camera connection

    /** One client connection and what it set on the hub. */
    public static class Conn {
        public final String id;
        final String token;
        public final Map<String, String> query;
        public final Set<Long> cameras = ConcurrentHashMap.newKeySet();
        public final Map<Long, String> cameraStatus = new ConcurrentHashMap<>();
        public final Map<String, String> properties = new ConcurrentHashMap<>();
        public volatile String signalRProperty;
        private final List<String> pending = new ArrayList<>();   // pushed messages not yet polled
        private long lastMessageId;
        private int polling;
        private long lastSeen = System.currentTimeMillis();
        private boolean closed;

        Conn(Map<String, String> query) {
            this.id = UUID.randomUUID().toString();
            this.token = UUID.randomUUID().toString().replace("-", "") + ":" + id;
            this.query = query;
        }

        public String sessionID() {
            return query.getOrDefault("sesID", "");
        }

        synchronized boolean alive() {
            return !closed && (polling > 0 || System.currentTimeMillis() - lastSeen < DISCONNECT_MILLIS);
        }

        synchronized void push(String message) {
            lastMessageId++;
            pending.add(message);
            notifyAll();
        }

        /** Waits for messages after the given id; answers the poll reply. */
        synchronized String poll(String messageId, long waitMillis, boolean init) throws InterruptedException {
            long ack = parseLong(messageId, -1);
            if (ack >= 0) {
                long first = lastMessageId - pending.size() + 1;
                while (!pending.isEmpty() && first <= ack) {
                    pending.remove(0);
                    first++;
                }
            }
            polling++;
            try {
                long end = System.currentTimeMillis() + waitMillis;
                while (!init && pending.isEmpty() && !closed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    wait(left);
                }
            } finally {
                polling--;
                lastSeen = System.currentTimeMillis();
            }
            JsonObject reply = new JsonObject();
            if (closed) {
                reply.addProperty("D", 1);
                return reply.toString();
            }
            JsonArray m = new JsonArray();
            for (String s : pending) m.add(PARSER.parse(s));
            reply.addProperty("C", Long.toString(lastMessageId));
            if (init) reply.addProperty("S", 1);
            reply.add("M", m);
            return reply.toString();
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    public HubHandler() {
        current = this;
    }

    /** The hub that was made last (the one the stand-ins mounted), for runs and tests. */
    public static HubHandler current() {
        return current;
    }

    /** The live connection that registered this camera folder id, or null. */
    public Conn camera(long folderID) {
        Conn c = cameras.get(folderID);
        return c != null && c.alive() ? c : null;
    }

    /** Camera folder ids registered by live connections. */
    public Set<Long> registeredCameras() {
        Set<Long> ids = new java.util.TreeSet<>();
        for (Map.Entry<Long, Conn> e : cameras.entrySet()) if (e.getValue().alive()) ids.add(e.getKey());
        return ids;
    }

    /** The status the camera last sent with UpdateCameraStatus ("1" idle, "3" recording), or null. */
    public String cameraStatus(long folderID) {
        Conn c = camera(folderID);
        return c == null ? null : c.cameraStatus.get(folderID);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "/PersistentConn/" + HUB + "/";
            if (!path.regionMatches(true, 0, base, 0, base.length())) {
                send(ex, 404, "text/plain", "no such hub");
                return;
            }
            String op = path.substring(base.length()).toLowerCase();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (op.equals("negotiate")) {
                negotiate(ex, q);
                return;
            }
            Conn c = connsByToken.get(q.getOrDefault("connectionToken", ""));
            switch (op) {
                case "ping":
                    send(ex, 200, "application/json", "{\"Response\":\"pong\"}");
                    return;
                case "connect":
                case "reconnect":
                case "poll":
                    if (c == null) {
                        send(ex, 200, "application/json", "{\"D\":1,\"M\":[]}");
                        return;
                    }
                    send(ex, 200, "application/json", c.poll(q.get("messageId"), POLL_MILLIS, op.equals("connect")));
                    return;
                case "start":
                    send(ex, c == null ? 404 : 200, "application/json", "{\"Response\":\"started\"}");
                    return;
                case "abort":
                    if (c != null) drop(c);
                    send(ex, 200, "text/plain", "");
                    return;
                case "send":
                    String data = form(new String(body, StandardCharsets.UTF_8)).get("data");
                    send(ex, 200, "application/json", c == null ? error(data, "Unknown connection") : invoke(c, data));
                    return;
                default:
                    send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void negotiate(HttpExchange ex, Map<String, String> q) throws IOException {
        reap();
        Conn c = new Conn(q);
        connsById.put(c.id, c);
        connsByToken.put(c.token, c);
        JsonObject r = new JsonObject();
        r.addProperty("Url", "/PersistentConn/" + HUB);
        r.addProperty("ConnectionToken", c.token);
        r.addProperty("ConnectionId", c.id);
        r.addProperty("KeepAliveTimeout", 20.0);
        r.addProperty("DisconnectTimeout", DISCONNECT_MILLIS / 1000.0);
        r.addProperty("ConnectionTimeout", POLL_MILLIS / 1000.0);
        r.addProperty("TryWebSockets", false);
        r.addProperty("ProtocolVersion", "1.3");
        r.addProperty("TransportConnectTimeout", 5.0);
        r.addProperty("LongPollDelay", 0.0);
        send(ex, 200, "application/json", r.toString());
    }

    /** Ends a connection; its id stays known, so messages to it answer VIEWER_OFFLINE. */
    public void drop(Conn c) {
        c.close();
        connsByToken.remove(c.token);
        cameras.values().removeIf(x -> x == c);
    }

    private void reap() {
        for (Conn c : connsByToken.values()) if (!c.alive()) drop(c);
    }

    // ---- hub methods ----

    private String invoke(Conn c, String data) {
        try {
            return call(c, data);
        } catch (RuntimeException e) {
            return error(data, "Invalid call: " + e);
        }
    }

    private String call(Conn c, String data) {
        JsonObject call = PARSER.parse(data).getAsJsonObject();
        String hub = call.has("H") ? call.get("H").getAsString() : "";
        if (!hub.equalsIgnoreCase(HUB)) return error(data, "Hub " + hub + " not found");
        String method = call.get("M").getAsString();
        JsonArray a = call.has("A") ? call.getAsJsonArray("A") : new JsonArray();
        int code;
        switch (method.toLowerCase()) {
            case "registercameras":
                code = registerCameras(c, a.get(0).getAsJsonArray(), true);
                break;
            case "unregistercameras":
                code = registerCameras(c, a.get(0).getAsJsonArray(), false);
                break;
            case "updatecamerastatus":
                code = updateCameraStatus(c, a.get(0).getAsLong(), str(a, 1));
                break;
            case "setsignalrproperty":
                code = session(c);
                if (code == OK) c.signalRProperty = str(a, 0);
                break;
            case "setconnproperty":
                code = session(c);
                if (code == OK) c.properties.put(str(a, 0), str(a, 1));
                break;
            case "sendmessagetoviewer":
                code = toViewer(c, str(a, 0), str(a, 1), str(a, 2));
                break;
            case "sendmessagetocamera":
                code = toCamera(c, str(a, 0), str(a, 1));
                break;
            default:
                return error(data, "'" + method + "' method could not be resolved.");
        }
        JsonObject r = new JsonObject();
        r.add("I", call.get("I"));
        r.addProperty("R", Integer.toString(code));
        return r.toString();
    }

    private String error(String data, String message) {
        JsonObject r = new JsonObject();
        try {
            r.add("I", PARSER.parse(data).getAsJsonObject().get("I"));
        } catch (Exception e) {
            r.addProperty("I", "0");
        }
        r.addProperty("E", message);
        return r.toString();
    }

    /** OK for a live session of the account server, AUTHENTICATION_FAILED without one, SESSION_INVALID for an expired one. */
    private int session(Conn c) {
        if (c.sessionID().isEmpty()) return AUTHENTICATION_FAILED;
        return Accounts.accountOf(c.sessionID()) == null ? SESSION_INVALID : OK;
    }

    private boolean owns(Conn c, long folderID) {
        Long account = Accounts.accountOf(c.sessionID());
        return account != null && account.equals(Accounts.ownerOf(folderID));
    }

    private int registerCameras(Conn c, JsonArray ids, boolean register) {
        int code = session(c);
        if (code != OK) return code;
        for (JsonElement e : ids) if (!owns(c, e.getAsLong())) return CAMERA_INVALID;
        for (JsonElement e : ids) {
            long id = e.getAsLong();
            if (register) {
                Conn old = cameras.put(id, c);
                if (old != null && old != c) old.cameras.remove(id);
                c.cameras.add(id);
            } else {
                cameras.remove(id, c);
                c.cameras.remove(id);
            }
        }
        return OK;
    }

    private int updateCameraStatus(Conn c, long folderID, String status) {
        int code = session(c);
        if (code != OK) return code;
        if (!owns(c, folderID)) return CAMERA_INVALID;
        if (cameras.get(folderID) != c) return CAMERA_OFFLINE;
        c.cameraStatus.put(folderID, status);
        return OK;
    }

    private int toViewer(Conn c, String camID, String viewerID, String json) {
        int code = session(c);
        if (code != OK) return code;
        long cam = parseLong(camID, -1);
        if (cam < 0 || !owns(c, cam)) return CAMERA_INVALID;
        if (cameras.get(cam) != c) return CAMERA_OFFLINE;
        Conn viewer = connsById.get(viewerID);
        if (viewer == null) return VIEWER_ID_INVALID;
        if (!viewer.alive()) return VIEWER_OFFLINE;
        viewer.push(newMessage(camID, viewerID, json));
        return OK;
    }

    private int toCamera(Conn viewer, String camID, String json) {
        int code = session(viewer);
        if (code != OK) return code;
        long cam = parseLong(camID, -1);
        if (cam < 0 || Accounts.ownerOf(cam) == null) return CAMERA_INVALID;
        if (!owns(viewer, cam)) return PERMISSION_DENIED;
        Conn camera = camera(cam);
        if (camera == null) return CAMERA_OFFLINE;
        camera.push(newMessage(camID, viewer.id, json));
        return OK;
    }

    private String newMessage(String camID, String viewerID, String json) {
        JsonObject m = new JsonObject();
        m.addProperty("H", HUB);
        m.addProperty("M", "NewMessage");
        JsonArray a = new JsonArray();
        a.add(new JsonPrimitive(camID));
        a.add(new JsonPrimitive(viewerID));
        a.add(new JsonPrimitive(json));
        m.add("A", a);
        return m.toString();
    }

    // ---- helpers ----

    private static String str(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : "";
    }

    static long parseLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            try {
                m.putIfAbsent(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.putIfAbsent(kv.substring(0, i), kv.substring(i + 1));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    /**
     * Accounts, sessions and folder owners of the account server stand-in (standin.StandIns),
     * read through its state's lookups.
     */
    static class Accounts {
        /** The account id of a live session, or null. */
        static Long accountOf(String sesID) {
            try {
                Object state = state();
                if (state == null || sesID == null) return null;
                Method m = state.getClass().getDeclaredMethod("session", String.class);
                m.setAccessible(true);
                Object account = m.invoke(state, sesID);
                return account == null ? null : account.getClass().getField("id").getLong(account);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        /** The account id that owns a folder id (its path is "u&lt;account id&gt;/..."), or null. */
        static Long ownerOf(long folderID) {
            try {
                Object state = state();
                if (state == null) return null;
                Method m = state.getClass().getDeclaredMethod("pathOf", long.class);
                m.setAccessible(true);
                Object path = m.invoke(state, folderID);
                if (!(path instanceof String)) return null;
                java.util.regex.Matcher x = java.util.regex.Pattern.compile("^u(\\d+)(/.*)?$").matcher((String) path);
                return x.matches() ? Long.valueOf(x.group(1)) : null;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        private static Object state() throws ReflectiveOperationException {
            Class<?> standIns = Class.forName("standin.StandIns");
            Object running = standIns.getMethod("current").invoke(null);
            return running == null ? null : standIns.getField("state").get(running);
        }
    }
}
