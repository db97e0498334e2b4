// Stand-in FTP(S) upload server: Apache FtpServer with explicit (AUTH TLS) and implicit TLS listeners, logging in the stand-in's accounts and licence FTP accounts.
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class FtpStandIn {
    final State state;
    FtpServer server;

    FtpStandIn(State state) {
        this.state = state;
    }

    void start(int explicitPort, int implicitPort, File keystore, String storePass) throws FtpException {
        SslConfigurationFactory sslf = new SslConfigurationFactory();
        sslf.setKeystoreFile(keystore);
        sslf.setKeystorePassword(storePass);
        sslf.setKeystoreType("PKCS12");
        SslConfiguration ssl = sslf.createSslConfiguration();

        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", listener(explicitPort, ssl, false));
        sf.addListener("implicit", listener(implicitPort, ssl, true));
        NativeFileSystemFactory fs = new NativeFileSystemFactory();
        fs.setCreateHome(true);
        sf.setFileSystem(fs);
        sf.setUserManager(new Users());
        sf.setFtplets(new HashMap<>(Collections.singletonMap("quota", (Ftplet) new Quota())));
        server = sf.createServer();
        server.start();
    }

    static org.apache.ftpserver.listener.Listener listener(int port, SslConfiguration ssl, boolean implicit) {
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        lf.setSslConfiguration(ssl);
        lf.setImplicitSsl(implicit);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        dc.setSslConfiguration(ssl);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        return lf.createListener();
    }

    void stop() {
        if (server != null) server.stop();
    }

    /** Closes or reopens one listener ("default" = explicit TLS, "implicit"), as a network that blocks that port. */
    void listener(String name, boolean open) {
        org.apache.ftpserver.impl.DefaultFtpServer s = (org.apache.ftpserver.impl.DefaultFtpServer) server;
        if (open && s.getListener(name).isStopped()) s.getListener(name).start(s.getServerContext());
        else if (!open) s.getListener(name).stop();
    }

    /** The account that owns an FTP login, and the folder that login sees. */
    Object[] owner(String login) {
        if (login == null) return null;
        synchronized (state) {
            for (Account a : state.accounts.values()) {
                if (a.username.equalsIgnoreCase(login)) return new Object[]{a, a.home(), a.password};
                for (Account.Licence l : a.licences) {
                    if (l.ftpName != null && l.ftpName.equalsIgnoreCase(login) && l.enabled) {
                        File home = new File(a.home(), l.camera != null ? AccountServer.safe(l.camera) : "License_" + l.id);
                        return new Object[]{a, home, l.ftpPwd};
                    }
                }
            }
        }
        return null;
    }

    class Users implements UserManager {
        public User getUserByName(String name) {
            Object[] o = owner(name);
            if (o == null) return null;
            BaseUser u = new BaseUser();
            u.setName(name);
            u.setHomeDirectory(((File) o[1]).getAbsolutePath());
            u.setEnabled(true);
            u.setMaxIdleTime(300);
            List<Authority> auth = new ArrayList<>();
            auth.add(new WritePermission());
            auth.add(new ConcurrentLoginPermission(20, 20));
            u.setAuthorities(auth);
            return u;
        }

        public User authenticate(Authentication a) throws AuthenticationFailedException {
            if (a instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) a;
                Object[] o = owner(up.getUsername());
                if (o != null && o[2] != null && o[2].equals(up.getPassword())) {
                    ((File) o[1]).mkdirs();
                    return getUserByName(up.getUsername());
                }
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        public String[] getAllUserNames() {
            synchronized (state) {
                List<String> l = new ArrayList<>();
                for (Account a : state.accounts.values()) l.add(a.username);
                return l.toArray(new String[0]);
            }
        }

        public void delete(String name) {
        }

        public void save(User user) {
        }

        public boolean doesExist(String name) {
            return owner(name) != null;
        }

        public String getAdminName() {
            return "";
        }

        public boolean isAdmin(String name) {
            return false;
        }
    }

    /** Refuses uploads once the account's storage is full, with the reply the uploader looks for. */
    class Quota extends DefaultFtplet {
        FtpletResult check(FtpSession s) throws FtpException {
            Object[] o = owner(s.getUser() == null ? null : s.getUser().getName());
            if (o != null) {
                Account a = (Account) o[0];
                if (AccountServer.used(a.home()) >= a.maxSpace) {
                    s.write(new DefaultFtpReply(550, "You have reached maximum storage space of your account."));
                    return FtpletResult.SKIP;
                }
            }
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult onUploadStart(FtpSession s, FtpRequest r) throws FtpException, IOException {
            return check(s);
        }

        @Override
        public FtpletResult onAppendStart(FtpSession s, FtpRequest r) throws FtpException, IOException {
            return check(s);
        }

        @Override
        public FtpletResult onUploadUniqueStart(FtpSession s, FtpRequest r) throws FtpException, IOException {
            return check(s);
        }
    }
}
