// Launcher of the stand-in servers: account/storage server (HTTP and HTTPS on one port), SignalR hub mount, FTPS server; installs the local certificate's trust.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandIns {
    static final String PASS = "standin";
    private static File keystore;
    private static SSLContext serverTls;
    private static volatile StandIns current;

    public final int httpPort, ftpPort, ftpImplicitPort;
    public final State state;
    public final File dataDir;
    private final ServerSocket front;
    private final HttpServer http;
    private final HttpsServer https;
    private final FtpStandIn ftp;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Starts every stand-in on loopback; 0 takes a free port. Folder from -Dstandin.dir (state kept there), else a new temp folder. */
    public static synchronized StandIns start(int httpPort, int ftpPort, int ftpImplicitPort) throws Exception {
        return current = new StandIns(httpPort, ftpPort, ftpImplicitPort);
    }

    /** The running stand-ins' account of that user name or email, for runs and tests (grant licences, set plans). */
    public static Account account(String name) {
        return current == null ? null : current.state.account(name);
    }

    public static StandIns current() {
        return current;
    }

    private StandIns(int httpPort, int ftpPort, int ftpImplicitPort) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        installTls();
        String dir = System.getProperty("standin.dir");
        dataDir = dir != null ? new File(dir) : Files.createTempDirectory("standin-data").toFile();
        dataDir.mkdirs();
        state = State.load(dataDir);
        if (dir == null) state.saveFile = null;

        InetAddress lo = InetAddress.getLoopbackAddress();
        AccountServer api = new AccountServer(state);
        HttpHandler hub = hub();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", api);
            if (hub != null) s.createContext("/PersistentConn/", hub);
            s.setExecutor(pool);
            s.start();
        }
        front = new ServerSocket(httpPort, 50, lo);
        this.httpPort = front.getLocalPort();
        pool.execute(this::accept);

        this.ftpPort = ftpPort != 0 ? ftpPort : freePort();
        this.ftpImplicitPort = ftpImplicitPort != 0 ? ftpImplicitPort : freePort();
        ftp = new FtpStandIn(state);
        ftp.start(this.ftpPort, this.ftpImplicitPort, keystore, PASS);
    }

    public void stop() {
        ftp.stop();
        try {
            front.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) close(s);
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        state.save();
        if (current == this) current = null;
    }

    /** Refuses (false) or again takes (true) connections on the explicit TLS FTP port, as a network that blocks it (for runs and tests). */
    public void explicitFtp(boolean open) {
        ftp.listener("default", open);
    }

    private static HttpHandler hub() {
        try {
            return (HttpHandler) Class.forName("standin.hub.HubHandler").getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            System.err.println("standin: hub not mounted: " + e);
            return null;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    // ---- one port for both: the first byte 0x16 (TLS handshake) goes to the HTTPS server, anything else to HTTP ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                pool.execute(() -> relay(s));
            } catch (IOException e) {
                if (!front.isClosed()) e.printStackTrace();
            }
        }
    }

    private void relay(Socket client) {
        Socket inner = null;
        try {
            open.add(client);
            int first = client.getInputStream().read();
            if (first < 0) {
                close(client);
                return;
            }
            int port = first == 0x16 ? https.getAddress().getPort() : http.getAddress().getPort();
            inner = new Socket(InetAddress.getLoopbackAddress(), port);
            open.add(inner);
            client.setTcpNoDelay(true);
            inner.setTcpNoDelay(true);
            inner.getOutputStream().write(first);
            Socket a = client, b = inner;
            AtomicInteger done = new AtomicInteger();
            pool.execute(() -> pump(b, a, done));
            pump(a, b, done);
        } catch (IOException e) {
            close(client);
            if (inner != null) close(inner);
        }
    }

    private void pump(Socket from, Socket to, AtomicInteger done) {
        byte[] buf = new byte[65536];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
        if (done.incrementAndGet() == 2 || from.isClosed() || to.isClosed()) {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- certificate for localhost, made once per JVM, and this JVM's trust in it ----

    private static synchronized void installTls() throws Exception {
        if (serverTls != null) return;
        File dir = Files.createTempDirectory("standin-tls").toFile();
        keystore = new File(dir, "server.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        if (!new File(keytool).canExecute()) keytool = "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASS.toCharArray());
        }
        // trust store: the JVM's current trust plus this certificate
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        String base = System.getProperty("javax.net.ssl.trustStore");
        File baseFile = base != null ? new File(base) : new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (baseFile.isFile()) {
            try (InputStream in = new FileInputStream(baseFile)) {
                KeyStore b = KeyStore.getInstance(KeyStore.getDefaultType());
                String bp = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
                b.load(in, bp.toCharArray());
                for (Enumeration<String> e = b.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    Certificate c = b.getCertificate(alias);
                    if (c != null) ts.setCertificateEntry(alias, c);
                }
            } catch (Exception e) {
                System.err.println("standin: base trust store not read: " + e);
            }
        }
        ts.setCertificateEntry("standin-localhost", ks.getCertificate("standin"));
        File trust = new File(dir, "trust.p12");
        try (OutputStream o = new FileOutputStream(trust)) {
            ts.store(o, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        // the server's context last: a provider (Conscrypt under Robolectric) keeps the default trust it first makes
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start(8765, 8721, 8990);
        System.out.println("stand-ins: http+https localhost:" + s.httpPort + ", ftps explicit " + s.ftpPort
                + ", ftps implicit " + s.ftpImplicitPort + ", data " + s.dataDir);
        Thread.currentThread().join();
    }
}
