// Stand-in server state: accounts, sessions, object ids, captchas, posted logs, ratings and mails of the account server stand-in.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class State implements Serializable {
    private static final long serialVersionUID = 1L;
    static final int FREE_DAYS = 7;
    static final int RENEW_DAYS = 7;
    static final long SESSION_IDLE = 2 * 3600 * 1000L;
    private static final SecureRandom RND = new SecureRandom();

    transient File dataDir;
    transient File saveFile;
    long nextId = 1000;
    final Map<String, Account> accounts = new LinkedHashMap<>();       // lower-case user name -> account
    final Map<String, Long> ids = new HashMap<>();                     // "u<id>/a/b" -> object id
    final Map<Long, String> paths = new HashMap<>();
    final Map<String, String[]> fileNotes = new HashMap<>();           // object path -> description, caption
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<String[]> mails = Collections.synchronizedList(new ArrayList<>());       // to, subject, body
    public final List<String[]> ratings = Collections.synchronizedList(new ArrayList<>());     // user, stars, alias, website, published, content
    public final List<String[]> purchases = Collections.synchronizedList(new ArrayList<>());   // user, package, product, token
    transient Map<String, Object[]> sessions = new ConcurrentHashMap<>();                      // sesID -> account, last use
    transient Map<String, String> captchas = new ConcurrentHashMap<>();                        // sesID -> code

    static State load(File dir) {
        State s = null;
        File f = new File(dir, "state.ser");
        if (f.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                s = (State) in.readObject();
            } catch (Exception e) {
                s = null;
            }
        }
        if (s == null) s = new State();
        s.dataDir = dir;
        s.saveFile = f;
        s.sessions = new ConcurrentHashMap<>();
        s.captchas = new ConcurrentHashMap<>();
        for (Account a : s.accounts.values()) a.state = s;
        return s;
    }

    synchronized void save() {
        if (saveFile == null) return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saveFile))) {
            out.writeObject(this);
        } catch (Exception e) {
            System.err.println("standin: state not saved: " + e);
        }
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String code(int len) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(RND.nextInt(chars.length())));
        return sb.toString();
    }

    public synchronized Account account(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        Account a = accounts.get(nameOrEmail.toLowerCase());
        if (a != null) return a;
        for (Account x : accounts.values()) if (x.email != null && x.email.equalsIgnoreCase(nameOrEmail)) return x;
        return null;
    }

    public synchronized Account accountById(long id) {
        for (Account x : accounts.values()) if (x.id == id) return x;
        return null;
    }

    synchronized Account create(String username, String password, String email) {
        Account a = new Account(nextId++, username, password, email, this);
        accounts.put(username.toLowerCase(), a);
        a.home();
        save();
        return a;
    }

    synchronized void delete(Account a) {
        accounts.values().remove(a);
        sessions.values().removeIf(v -> v[0] == a);
        save();
    }

    String newSession(Account a) {
        String s = token(16);
        sessions.put(s, new Object[]{a, System.currentTimeMillis()});
        return s;
    }

    Account session(String sesID) {
        Object[] v = sesID == null ? null : sessions.get(sesID);
        if (v == null) return null;
        long now = System.currentTimeMillis();
        if (now - (Long) v[1] > SESSION_IDLE || !accounts.containsValue((Account) v[0])) {
            sessions.remove(sesID);
            return null;
        }
        v[1] = now;
        return (Account) v[0];
    }

    /** Ends every open session, as the real server does after its idle time (for runs and tests). */
    public void expireSessions() {
        sessions.clear();
    }

    /** The code shown by the last captcha image of that session (for tests that type it, as a user reads it). */
    public String captcha(String sesID) {
        return captchas.get(sesID);
    }

    synchronized long idOf(String relPath) {
        Long id = ids.get(relPath);
        if (id == null) {
            id = nextId++;
            ids.put(relPath, id);
            paths.put(id, relPath);
        }
        return id;
    }

    synchronized String pathOf(long id) {
        return paths.get(id);
    }

    synchronized void moved(String fromRel, String toRel) {
        for (Map.Entry<String, Long> e : new ArrayList<>(ids.entrySet())) {
            String p = e.getKey();
            if (p.equals(fromRel) || p.startsWith(fromRel + "/")) {
                String np = toRel + p.substring(fromRel.length());
                ids.remove(p);
                ids.put(np, e.getValue());
                paths.put(e.getValue(), np);
            }
        }
    }
}
