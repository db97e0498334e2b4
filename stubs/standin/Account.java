// Stand-in server state: one account of the account and storage server stand-in (login, plan, balance, licences, cameras, ratings).
package standin;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Account implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final long DAY = 24L * 3600 * 1000;

    public final long id;
    public String username;
    public String password;
    public String email;
    public String firstName = "", lastName = "";
    /** "free" (free service with an end date that a captcha renew extends), "trial" (with end date) or "paid". */
    public String plan = "free";
    public long expiry;
    public double cash;
    public long maxSpace = 1L << 30;
    public long downloadedBytes;
    public boolean twoFactor;
    public String twoFactorCode;
    public final long created = System.currentTimeMillis();
    public final List<Licence> licences = new ArrayList<>();
    public final Map<String, String[]> cameras = new LinkedHashMap<>();   // camera name -> ip, mac, live url
    public final List<String> ratedVersions = new ArrayList<>();
    /** App version of the last rating check; a rating posted without a version counts for it. */
    public String lastCheckedVersion;
    public final java.util.Set<String> verifiedDevices = new java.util.HashSet<>();
    transient State state;

    Account(long id, String username, String password, String email, State state) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.email = email;
        this.state = state;
        this.expiry = created + State.FREE_DAYS * DAY;
    }

    /** The account's storage root, shared by the API calls and the FTP server. */
    public File home() {
        File f = new File(state.dataDir, "u" + id);
        f.mkdirs();
        return f;
    }

    public boolean isPaid() {
        return "paid".equals(plan);
    }

    /** "0" paid, "1" free or trial still running, "2" free or trial ended. */
    public String userTypeWithTrial() {
        if (isPaid()) return "0";
        return System.currentTimeMillis() < expiry ? "1" : "2";
    }

    // ---- methods for runs and tests (the app never reaches these) ----

    public synchronized Account setPlan(String plan, long expiryMillis) {
        this.plan = plan;
        this.expiry = expiryMillis;
        state.save();
        return this;
    }

    public synchronized Account setCash(double cash) {
        this.cash = cash;
        state.save();
        return this;
    }

    public synchronized Account setMaxSpace(long bytes) {
        this.maxSpace = bytes;
        return this;
    }

    public synchronized Account setTwoFactor(boolean on) {
        this.twoFactor = on;
        this.twoFactorCode = null;
        return this;
    }

    /** Grants a camera licence of type "image" or "video" with default paid settings. */
    public Licence grantLicense(String type) {
        return "video".equalsIgnoreCase(type) ? grantLicense(type, "1280x720", 66, true) : grantLicense(type, "1920x1080", 1000, true);
    }

    public synchronized Licence grantLicense(String type, String resolution, int frameRateMs, boolean motion) {
        Licence l = new Licence();
        l.id = state.nextId++;
        l.key = UUID.randomUUID().toString().toUpperCase().substring(0, 23);
        l.video = "video".equalsIgnoreCase(type);
        l.resolution = resolution;
        l.frameRate = frameRateMs;
        l.motion = motion;
        l.orderId = "ORD" + l.id;
        l.ftpName = username + "_" + l.id;
        l.ftpPwd = UUID.randomUUID().toString().substring(0, 12);
        l.created = l.modified = System.currentTimeMillis();
        licences.add(l);
        state.save();
        return l;
    }

    public synchronized void revokeLicense(String key) {
        licences.removeIf(l -> l.key.equals(key));
        state.save();
    }

    public Licence licence(String key) {
        for (Licence l : licences) if (l.key.equalsIgnoreCase(key)) return l;
        return null;
    }

    public int usedLicences() {
        int n = 0;
        for (Licence l : licences) if (l.plan == null && l.camera != null) n++;
        return n;
    }

    /** Bought licences (plan licences left out). */
    public int boughtLicences() {
        int n = 0;
        for (Licence l : licences) if (l.plan == null) n++;
        return n;
    }

    /**
     * The plan licences of a free or trial account, made on first use and bound to cameras like bought ones:
     * "free" image and video, then "trial" image and video while the plan is a trial. None for a paid account.
     */
    public synchronized List<Licence> planLicences() {
        List<Licence> r = new ArrayList<>();
        if (isPaid()) return r;
        for (String plan : "trial".equals(this.plan) ? new String[]{"free", "trial"} : new String[]{"free"}) {
            for (boolean video : new boolean[]{false, true}) {
                String key = plan.toUpperCase() + (video ? "-VIDEO-" : "-IMAGE-") + id;
                Licence l = licence(key);
                if (l == null) {
                    l = new Licence();
                    l.id = state.nextId++;
                    l.key = key;
                    l.video = video;
                    l.plan = plan;
                    l.created = l.modified = created;
                    licences.add(l);
                }
                r.add(l);
            }
        }
        return r;
    }

    public static class Licence implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String key;
        public boolean video;
        public String camera;        // bound camera name, null when free
        public String resolution;
        public int frameRate;        // ms between pictures or frames
        public boolean motion;
        public int retentionDays = 30;
        public int clipSeconds = 60;
        public String orderId;
        public String ftpName, ftpPwd;
        public long created, modified;
        public boolean enabled = true;
        public String plan;          // "free" or "trial" for a plan licence, null for a bought one
    }
}
